/*
 * Drives the free build's settings screen under Robolectric and checks what it shows, what it
 * stores in the app's preferences and which service actions it starts. Each test builds the device
 * with Device, seeds the preferences, opens the activity and reads started services and dialogs
 * from the shadows. The service's running state is faked by sending SERVICE_START and
 * SERVICE_DESTROY broadcasts to the activity.
 */
package net.calmerex.bettersleep.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import net.calmerex.bettersleep.Device;
import net.calmerex.bettersleep.R;
import net.calmerex.bettersleep.SettingsStore;
import net.calmerex.bettersleep.free.FreeAppConfig;
import net.calmerex.bettersleep.free.activity.BetterSleepActivity;
import net.calmerex.bettersleep.free.service.BetterSleepService;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private static final String ACTION = "net.calmerex.bettersleep.action.";

    private static SharedPreferences prefs() {
        return SettingsStore.getPreferences(Device.app(), FreeAppConfig.getInstance());
    }

    /**
     * Stores thresholds above zero under versionCode 9, so they are kept, unlike the versionCode 8
     * case below, where they are reset to -1.
     */
    private static void calibrated() {
        prefs().edit().putInt("versionCode", 9).putFloat("threshold", 0.1f).putFloat("vectorThreshold", 0.5f).commit();
    }

    /**
     * Idles the main looper after setup, so work posted during startup has run before the checks.
     */
    private static BetterSleepActivity open() {
        BetterSleepActivity activity = Robolectric.buildActivity(BetterSleepActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The action of the last service start since the previous call. */
    private static String nextServiceAction() {
        // Clears the list after reading it, which limits the next call to newer starts; returns
        // null when nothing was started.
        java.util.List<Intent> started = shadowOf(Device.app()).getAllStartedServices();
        shadowOf(Device.app()).clearStartedServices();
        return started.isEmpty() ? null : started.get(started.size() - 1).getAction();
    }

    @Test
    public void showsStoredSettingsAndAsksForCalibration() {
        Device.phone(true);
        // After opening, both thresholds read -1 and versionCode 9 is stored, so settings saved
        // under 8 are reset and must be calibrated again.
        prefs().edit().putInt("versionCode", 8).putFloat("threshold", 0.1f).putFloat("vectorThreshold", 0.5f)
                .putFloat("sensitivity", 0.4f).putBoolean("vibrate", true).putBoolean("delayKeyguard", true)
                .putLong("keyguardDelayTime", 30000L).putBoolean("notify", false).commit();
        BetterSleepActivity a = open();

        assertEquals(-1f, prefs().getFloat("threshold", 0), 0f);
        assertEquals(-1f, prefs().getFloat("vectorThreshold", 0), 0f);
        assertEquals(9, prefs().getInt("versionCode", 0));
        // Sensitivity 0.4 shows as spinner position 7; with position 2 saving -0.6 further down,
        // each position is a step of 0.2.
        assertEquals(7, ((Spinner) a.findViewById(R.id.sensitivitySpinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) a.findViewById(R.id.vibrateCheck)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.notifyCheck)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.delayKeyguardCheck)).isChecked());
        EditText delay = a.findViewById(R.id.delayTimeText);
        // 30000 ms shows as 30 seconds, and the field is locked because the delay is on.
        assertEquals("30", delay.getText().toString());
        assertFalse(delay.isEnabled());
        assertTrue(((CheckBox) a.findViewById(R.id.useProximityCheck)).isChecked());
        String info = ((TextView) a.findViewById(R.id.sensorInfoText)).getText().toString();
        // The text holds both sensor powers set by Device.phone: 0.25 for the accelerometer and
        // 0.75 for proximity.
        assertTrue(info, info.contains("0.25") && info.contains("0.75"));
        // The service switch is disabled while the thresholds are reset.
        assertFalse(a.findViewById(R.id.serviceCheck).isEnabled());
        ViewGroup root = a.findViewById(R.id.MainRootLayout);
        // The last child of the root layout holds the ad banner.
        ViewGroup banner = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The calibration prompt is shown at startup because the settings are not usable.
        assertEquals(a.getString(R.string.adjustTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Opening the screen asks the service for its status.
        assertEquals(ACTION + "REPORT_SERVICE_STATUS", nextServiceAction());
    }

    @Test
    public void withoutProximitySensorDisablesItsOptions() {
        Device.phone(false);
        BetterSleepActivity a = open();
        CheckBox proximity = a.findViewById(R.id.useProximityCheck);
        CheckBox onlyAfter = a.findViewById(R.id.onlyAfterPSensorCheck);
        assertFalse(proximity.isChecked() || proximity.isEnabled() || onlyAfter.isChecked() || onlyAfter.isEnabled());
        // The default of true makes a missing key fail, so false must have been saved.
        assertFalse(prefs().getBoolean("useProximitySensor", true));
        // Formatted with only the accelerometer's power, 0.25.
        assertEquals(a.getString(R.string.sensorInfoNoProximity, 0.25f),
                ((TextView) a.findViewById(R.id.sensorInfoText)).getText().toString());
    }

    @Test
    public void calibrationSavesTrimmedThresholdsAndEnablesService() {
        Device.phone(true);
        BetterSleepActivity a = open();
        AlertDialog adjust = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the positive button takes the dim wake lock and shows a progress dialog while
        // the readings are collected.
        adjust.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock dim = ShadowPowerManager.getLatestWakeLock();
        assertTrue(dim.isHeld());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Taken before 1.5 s have passed: dropped.
        Device.reading(Sensor.TYPE_ACCELEROMETER, 1, 0, 0, 50f);
        // Under Robolectric this advances the clock by 1.5 s instead of blocking. Below, the plain
        // mean is (290 × 10 + 9 × 10.3 + 12) / 300 = 3004.7 / 300 ≈ 10.0157, so the expected
        // per-axis threshold is about 0.0157.
        SystemClock.sleep(1500);
        // 290 still readings, 9 that deviate by 0.3 and one of 2.0, which is dropped.
        for (int i = 0; i < 300; i++)
            Device.reading(Sensor.TYPE_ACCELEROMETER, 2 + i, 0, 0, i < 290 ? 10f : i < 299 ? 10.3f : 12f);

        // The mean of the middle half is 10, so the top 3 % of the kept deviations are all 0.3.
        assertEquals(0.3f, prefs().getFloat("vectorThreshold", 0), 1e-4f);
        // Per axis: the largest deviation from the plain mean that stays under 0.23.
        assertEquals((290 * 10f + 9 * 10.3f + 12f) / 300 - 10f, prefs().getFloat("threshold", 0), 1e-4f);
        // Once calibration ends, the service switch becomes usable, the wake lock is released and
        // the progress dialog is gone.
        assertTrue(a.findViewById(R.id.serviceCheck).isEnabled());
        assertFalse(dim.isHeld());
        assertFalse(progress.isShowing());
    }

    @Test
    public void calibrationWithoutAccelerometerShowsSensorNotFound() {
        // Device.phone is not called, so there is no accelerometer and calibration ends in the
        // sensor-not-found dialog.
        BetterSleepActivity a = open();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.sensorNotFoundTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The wake lock taken before the failure must be released again.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void optionsSaveTheirSettingAndReloadTheRunningService() {
        Device.phone(true);
        calibrated();
        BetterSleepActivity a = open();
        // Tells the activity that the service has started, after which each option below is
        // expected to send RELOAD_SERVICE; the clear drops the starts made so far.
        a.sendBroadcast(new Intent(ACTION + "SERVICE_START"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Device.app()).clearStartedServices();

        ((CheckBox) a.findViewById(R.id.vibrateCheck)).setChecked(true);
        assertTrue(prefs().getBoolean("vibrate", false));
        assertEquals(ACTION + "RELOAD_SERVICE", nextServiceAction());

        ((Spinner) a.findViewById(R.id.sensitivitySpinner)).setSelection(2);
        // A spinner selection reaches its listener only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-0.6f, prefs().getFloat("sensitivity", 0), 0f);
        assertEquals(ACTION + "RELOAD_SERVICE", nextServiceAction());

        ((CheckBox) a.findViewById(R.id.screenOnByShakeCheck)).setChecked(true);
        assertTrue(prefs().getBoolean("screenOnByShake", false));
        assertTrue(a.findViewById(R.id.ignoreShakeCheck).isEnabled());
        // Discards this reload, so the next check starts from an empty list.
        nextServiceAction();

        ((CheckBox) a.findViewById(R.id.useProximityCheck)).setChecked(false);
        // Unchecking proximity disables the only-after-proximity checkbox; the next line discards
        // its reload.
        assertFalse(a.findViewById(R.id.onlyAfterPSensorCheck).isEnabled());
        nextServiceAction();
        // Only-after-proximity reloads nothing while proximity is not in use.
        ((CheckBox) a.findViewById(R.id.onlyAfterPSensorCheck)).setChecked(false);
        assertFalse(prefs().getBoolean("onlyAfterPSensor", true));
        assertNull(nextServiceAction());

        ((CheckBox) a.findViewById(R.id.delayKeyguardCheck)).setChecked(true);
        assertTrue(prefs().getBoolean("delayKeyguard", false));
        // Turning the delay on locks the delay-time field.
        assertFalse(a.findViewById(R.id.delayTimeText).isEnabled());
        assertEquals(ACTION + "RELOAD_SERVICE", nextServiceAction());
    }

    @Test
    public void delayTextStoresSecondsAsMillisecondsAndClearsOtherText() {
        Device.phone(true);
        BetterSleepActivity a = open();
        EditText delay = a.findViewById(R.id.delayTimeText);
        // setText runs DelayTimeTextWatcher at once: 15 seconds are stored as 15000 ms.
        delay.setText("15");
        assertEquals(15000L, prefs().getLong("keyguardDelayTime", 0));
        // Empty text saves nothing, so 15000 stays.
        delay.setText("");
        assertEquals(15000L, prefs().getLong("keyguardDelayTime", 0));
        // Unparsable text is cleared and 0 is saved; the default of -1 makes a missing key fail.
        delay.setText("1x");
        assertEquals("", delay.getText().toString());
        assertEquals(0L, prefs().getLong("keyguardDelayTime", -1));
    }

    @Test
    public void infoButtonShowsInfoUntilCancelled() {
        Device.phone(true);
        calibrated();
        BetterSleepActivity a = open();
        a.findViewById(R.id.infoButton).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.infoTitle), shadowOf(info).getTitle());
        // Cancelling must close the dialog once the looper runs.
        info.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());
    }

    @Test
    public void serviceSwitchAsksForAdminThenStartsAndStopsTheService() {
        Device.phone(true);
        calibrated();
        BetterSleepActivity a = open();
        CheckBox service = a.findViewById(R.id.serviceCheck);
        shadowOf(Device.app()).clearStartedServices();

        // Without device admin, the click starts the admin request instead of the service and
        // leaves the box unchecked.
        service.performClick();
        assertFalse(service.isChecked());
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(nextServiceAction());

        Device.grantAdmin();
        // With admin granted, the click sends START_SERVICE to the free service, but the box stays
        // unchecked until the service reports that it started.
        service.performClick();
        Intent start = shadowOf(Device.app()).getNextStartedService();
        assertEquals(ACTION + "START_SERVICE", start.getAction());
        assertEquals(BetterSleepService.class.getName(), start.getComponent().getClassName());
        assertFalse(service.isChecked());

        // The SERVICE_START broadcast checks the box and disables calibration while the service
        // runs.
        a.sendBroadcast(new Intent(ACTION + "SERVICE_START"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isChecked());
        assertFalse(a.findViewById(R.id.adjustButton).isEnabled());

        // Unchecking sends STOP_SERVICE; the box and the adjust button change only when
        // SERVICE_DESTROY arrives.
        service.performClick();
        assertEquals(ACTION + "STOP_SERVICE", nextServiceAction());
        a.sendBroadcast(new Intent(ACTION + "SERVICE_DESTROY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isChecked());
        assertTrue(a.findViewById(R.id.adjustButton).isEnabled());
    }
}
