/*
 * Device administration receiver: when the user asks to disable it, it returns a warning string
 * for the system to show, and once disabled it sends the configured service a stop request whose
 * action is the preferences name plus ".action.STOP_SERVICE".
 */
package net.calmerex.bettersleep;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import net.calmerex.bettersleep.free.FreeAppConfig;

public class DeviceAdmin extends DeviceAdminReceiver {
    public void onEnabled(Context context, Intent intent) {}

    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getText(StringIds.disableRequest);
    }

    public void onDisabled(Context context, Intent intent) {
        Intent i = new Intent(context, FreeAppConfig.getInstance().getServiceClass());
        i.setAction(FreeAppConfig.getInstance().getPreferencesName() + ".action.STOP_SERVICE");
        context.startService(i);
    }
}
