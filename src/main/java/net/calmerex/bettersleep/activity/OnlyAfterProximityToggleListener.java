/*
 * Saves the only-after-proximity option from its check box into freshly loaded settings.
 */
package net.calmerex.bettersleep.activity;

import android.widget.CompoundButton;

import net.calmerex.bettersleep.SettingsStore;

final class OnlyAfterProximityToggleListener implements CompoundButton.OnCheckedChangeListener {
    final BetterSleepActivityBase activity;

    OnlyAfterProximityToggleListener(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings = SettingsStore.load(activity, activity.getServiceConfig());
        activity.settings.setOnlyAfterPSensor(isChecked);
        activity.settings.save(activity);
        // The value is always saved, but the service reloads only when the proximity sensor is in
        // use, since the option depends on it.
        if (activity.settings.isUseProximitySensor())
            activity.reloadService();
    }
}
