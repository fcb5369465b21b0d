/*
 * Copies the service's broadcast state into the activity. A start broadcast marks the service
 * running and checks the service box, a destroy broadcast clears both, and a stop broadcast
 * changes nothing.
 */
package net.calmerex.bettersleep.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import net.calmerex.bettersleep.IdRes;
import net.calmerex.util.DebugLog;

final class ServiceStatusReceiver extends BroadcastReceiver {
    final BetterSleepActivityBase activity;

    ServiceStatusReceiver(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Holds the activity lock and sets updating around the check box change.
        // ServiceToggleListener locks the same object, so it sees the change as a status update
        // and sends no start or stop command back to the service.
        synchronized (activity) {
            CheckBox serviceButton = (CheckBox) activity.findViewById(IdRes.serviceCheck);
            activity.updating = true;
            // サービスのステータス更新を受け取る
            if ((activity.getServiceConfig().getPreferencesName() + ".action.SERVICE_START").equals(intent.getAction())) {
                activity.serviceRunning = true;
                serviceButton.setChecked(true);
                DebugLog.debug("BetterSleep", "Activity: DETECT SERVICE START");
            } else if ((activity.getServiceConfig().getPreferencesName() + ".action.SERVICE_STOP").equals(intent.getAction())) {
            } else if ((activity.getServiceConfig().getPreferencesName() + ".action.SERVICE_DESTROY").equals(intent.getAction())) {
                activity.serviceRunning = false;
                serviceButton.setChecked(false);
                DebugLog.debug("BetterSleep", "Activity: DETECT SERVICE DESTROY");
            }
            activity.updating = false;
        }
    }
}
