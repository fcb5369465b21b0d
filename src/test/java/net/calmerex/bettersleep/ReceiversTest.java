/*
 * Tests the boot and device admin receivers by sending broadcasts under Robolectric and checking
 * which service start each one queues. Auto-start is switched on by writing the stored preference
 * directly, and the device admin warning is read from the result extras of an ordered broadcast.
 */
package net.calmerex.bettersleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.calmerex.bettersleep.free.FreeAppConfig;
import net.calmerex.bettersleep.free.service.BetterSleepService;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String ACTION = "net.calmerex.bettersleep.action.";

    /**
     * Clears earlier starts, sends the intent, idles the main looper so the receiver runs, and
     * returns the first service start queued since then, or null.
     */
    private static Intent broadcastAndTakeStart(Intent intent) {
        shadowOf(Device.app()).clearStartedServices();
        Device.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Device.app()).getNextStartedService();
    }

    @Test
    public void bootReceiverStartsTheServiceOnlyWhileAutoStartIsSaved() {
        // Nothing is saved yet, so neither boot nor a recovery broadcast may start the service.
        assertNull(broadcastAndTakeStart(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        assertNull(broadcastAndTakeStart(new Intent(ACTION + "RECOVERY_SERVICE")));

        // commit writes synchronously, so the receivers below read autoStart as true.
        SettingsStore.getPreferences(Device.app(), FreeAppConfig.getInstance()).edit().putBoolean("autoStart", true).commit();
        Intent boot = broadcastAndTakeStart(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BetterSleepService.class.getName(), boot.getComponent().getClassName());
        // Both the external-applications broadcast and the recovery action lead to a
        // RECOVERY_SERVICE start.
        assertEquals(ACTION + "RECOVERY_SERVICE",
                broadcastAndTakeStart(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)).getAction());
        assertEquals(ACTION + "RECOVERY_SERVICE",
                broadcastAndTakeStart(new Intent(ACTION + "RECOVERY_SERVICE")).getAction());

        // The service that the boot start creates reactivates itself.
        Robolectric.buildService(BetterSleepService.class).create();
        assertEquals(ACTION + "RECOVERY_SERVICE", shadowOf(Device.app()).getNextStartedService().getAction());
    }

    @Test
    public void deviceAdminWarnsBeforeDisableAndStopsTheServiceWhenDisabled() {
        ComponentName admin = new ComponentName(Device.app(), DeviceAdmin.class);
        Bundle[] extras = new Bundle[1];
        // The final receiver runs after the admin receiver and copies the result extras, where the
        // disable warning is expected.
        Device.app().sendOrderedBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)
                .setComponent(admin), null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        extras[0] = getResultExtras(true);
                    }
                }, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Device.app().getText(R.string.disableRequest),
                extras[0].getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING));

        // Disabling the admin must stop the service with a STOP_SERVICE start addressed to the
        // service class.
        Intent stop = broadcastAndTakeStart(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        assertEquals(ACTION + "STOP_SERVICE", stop.getAction());
        assertEquals(BetterSleepService.class.getName(), stop.getComponent().getClassName());
    }
}
