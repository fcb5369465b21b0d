/*
 * Saves the shake-to-turn-on option, asks a running service to reload, and enables the
 * ignore-shake check box only while this option is on.
 */
package net.calmerex.bettersleep.activity;

import android.widget.CompoundButton;

import net.calmerex.bettersleep.IdRes;
import net.calmerex.bettersleep.SettingsStore;

final class ScreenOnByShakeToggleListener implements CompoundButton.OnCheckedChangeListener {
    final BetterSleepActivityBase activity;

    ScreenOnByShakeToggleListener(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings = SettingsStore.load(activity, activity.getServiceConfig());
        activity.settings.setScreenOnByShake(isChecked);
        activity.settings.save(activity);
        activity.reloadService();
        // This matches the enabling in onCreate; disabling the ignore box leaves its checked value
        // and stored setting unchanged.
        activity.findViewById(IdRes.ignoreShakeCheck).setEnabled(isChecked);
    }
}
