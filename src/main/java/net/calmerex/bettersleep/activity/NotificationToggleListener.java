/*
 * Saves the notification check box state into freshly loaded settings, then asks the service to
 * reload, which happens only while the service is known to be running.
 */
package net.calmerex.bettersleep.activity;

import android.widget.CompoundButton;

import net.calmerex.bettersleep.SettingsStore;

final class NotificationToggleListener implements CompoundButton.OnCheckedChangeListener {
    final BetterSleepActivityBase activity;

    NotificationToggleListener(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings = SettingsStore.load(activity, activity.getServiceConfig());
        activity.settings.setNotify(isChecked);
        activity.settings.save(activity);
        activity.reloadService();
    }
}
