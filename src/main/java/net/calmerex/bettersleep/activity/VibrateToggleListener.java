/*
 * Handles the vibrate checkbox in the same way as the other option listeners of the settings
 * screen.
 */
package net.calmerex.bettersleep.activity;

import android.widget.CompoundButton;

import net.calmerex.bettersleep.SettingsStore;

final class VibrateToggleListener implements CompoundButton.OnCheckedChangeListener {
    final BetterSleepActivityBase activity;

    VibrateToggleListener(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Loads fresh settings, saves the vibrate option, then reloads the running service.
        activity.settings = SettingsStore.load(activity, activity.getServiceConfig());
        activity.settings.setVibrate(isChecked);
        activity.settings.save(activity);
        // SettingsScreenTest expects a RELOAD_SERVICE start from this toggle after a SERVICE_START
        // broadcast has reached the activity.
        activity.reloadService();
    }
}
