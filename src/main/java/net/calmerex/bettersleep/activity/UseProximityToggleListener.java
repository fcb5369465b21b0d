/*
 * Saves the use-proximity option, enables the only-after-proximity box to match, and asks a
 * running service to reload.
 */
package net.calmerex.bettersleep.activity;

import android.widget.CompoundButton;

import net.calmerex.bettersleep.IdRes;
import net.calmerex.bettersleep.SettingsStore;

final class UseProximityToggleListener implements CompoundButton.OnCheckedChangeListener {
    final BetterSleepActivityBase activity;

    UseProximityToggleListener(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings = SettingsStore.load(activity, activity.getServiceConfig());
        activity.settings.setUseProximitySensor(isChecked);
        activity.settings.save(activity);
        // 近接センサーを使う設定がオフの時は後からロックは無効にする
        activity.findViewById(IdRes.onlyAfterPSensorCheck).setEnabled(isChecked);
        // The reload comes after the save so the service can read the new value; reloadService
        // does nothing while the service is not running.
        activity.reloadService();
    }
}
