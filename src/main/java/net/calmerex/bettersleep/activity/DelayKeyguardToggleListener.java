/*
 * Saves the delay-keyguard checkbox into freshly loaded settings, so values that other listeners
 * saved stay intact. It then keeps the delay-time field in step with the checkbox and reloads the
 * service.
 */
package net.calmerex.bettersleep.activity;

import android.widget.CompoundButton;
import android.widget.EditText;

import net.calmerex.bettersleep.IdRes;
import net.calmerex.bettersleep.SettingsStore;

final class DelayKeyguardToggleListener implements CompoundButton.OnCheckedChangeListener {
    final BetterSleepActivityBase activity;

    DelayKeyguardToggleListener(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings = SettingsStore.load(activity, activity.getServiceConfig());
        activity.settings.setDelayKeyguard(isChecked);
        activity.settings.save(activity);
        // An empty field gets "0", which DelayTimeTextWatcher saves as 0 ms.
        EditText timerSetting = (EditText) activity.findViewById(IdRes.delayTimeText);
        if (timerSetting.getText().length() == 0)
            timerSetting.setText("0");
        // The delay time is locked while the delay is on.
        timerSetting.setEnabled(!isChecked);
        // Runs after the save; SettingsScreenTest expects a RELOAD_SERVICE start from this toggle
        // once the service has reported that it is running.
        activity.reloadService();
    }
}
