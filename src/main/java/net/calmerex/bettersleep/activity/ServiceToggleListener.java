/*
 * Turns the service on or off from the service check box. A user click is undone at once, so the
 * box only shows the state that ServiceStatusReceiver later reports. On Froyo and later, the
 * listener first requests device admin rights if they are missing; otherwise it sends a start or
 * stop command. Changes made while the activity's updating flag is set only update the adjust
 * button.
 */
package net.calmerex.bettersleep.activity;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.CompoundButton;

import net.calmerex.bettersleep.IdRes;
import net.calmerex.bettersleep.DeviceAdmin;
import net.calmerex.util.PlatformFlags;

final class ServiceToggleListener implements CompoundButton.OnCheckedChangeListener {
    final BetterSleepActivityBase activity;

    ServiceToggleListener(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        synchronized (activity) {
            if (!activity.updating) {
                // The listener is removed while the click is undone; otherwise setChecked would
                // call this method again and flip the box back.
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(!isChecked);
                buttonView.setOnCheckedChangeListener(this);

                if (PlatformFlags.hasFroyo) {
                    ComponentName deviceAdmin = new ComponentName(activity, DeviceAdmin.class);
                    if (!activity.devicePolicy.isAdminActive(deviceAdmin)) {
                        // デバイス管理者の有効化を要求する
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
                        activity.startActivity(intent);
                        // Returns without any service command, so the user must toggle the box
                        // again once rights are granted.
                        return;
                    }
                }

                // Starting requires valid settings; unchecking, or checking while
                // updateEnableValue returns false, sends a stop command instead.
                if (isChecked && activity.settings.updateEnableValue()) {
                    activity.settings.save(activity);
                    Intent serviceIntent = new Intent(activity, activity.serviceConfig.getServiceClass());
                    serviceIntent.setAction(activity.getServiceConfig().getPreferencesName() + ".action.START_SERVICE");
                    activity.startService(serviceIntent);
                } else {
                    Intent serviceIntent = new Intent(activity, activity.serviceConfig.getServiceClass());
                    serviceIntent.setAction(activity.getServiceConfig().getPreferencesName() + ".action.STOP_SERVICE");
                    activity.startService(serviceIntent);
                }
            }
            // Runs for both user and status changes, keeping the adjust button usable only while
            // the service box is unchecked.
            activity.findViewById(IdRes.adjustButton).setEnabled(!buttonView.isChecked());
        }
    }
}
