/*
 * Saves the ignore-shake-at-turn-off checkbox by loading fresh settings, changing that one field
 * and saving, then reloads the service; ScreenOnByShakeToggleListener enables this checkbox only
 * while screen-on-by-shake is on.
 */
package net.calmerex.bettersleep.activity;

import android.widget.CompoundButton;

import net.calmerex.bettersleep.SettingsStore;

final class IgnoreShakeToggleListener implements CompoundButton.OnCheckedChangeListener {
    final BetterSleepActivityBase activity;

    IgnoreShakeToggleListener(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings = SettingsStore.load(activity, activity.getServiceConfig());
        activity.settings.setIgnoreShakeAtTurnOff(isChecked);
        activity.settings.save(activity);
        activity.reloadService();
    }
}
