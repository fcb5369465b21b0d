/*
 * Drives the sleep service through its intent actions under Robolectric and checks what it leaves
 * on the shadowed system services: receivers, the phone listener, the keyguard lock, alarms, the
 * foreground notification's icon level, wake locks, sensor listeners and broadcasts. Before each
 * test the setup gives a phone with device admin granted and saved calibration thresholds. The
 * command helper builds the service once, delivers each action with a rising start id and idles
 * the main looper so that posted work has run before the asserts. Sensor readings reach the
 * service through Device.reading or straight through the shadow sensor manager.
 */
package net.calmerex.bettersleep.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import net.calmerex.bettersleep.Device;
import net.calmerex.bettersleep.SettingsStore;
import net.calmerex.bettersleep.free.FreeAppConfig;
import net.calmerex.bettersleep.free.activity.BetterSleepActivity;
import net.calmerex.bettersleep.free.activity.GuardActivity;
import net.calmerex.bettersleep.free.service.BetterSleepBootReceiver;
import net.calmerex.bettersleep.free.service.BetterSleepService;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    /**
     * Prefix for the action names used in service intents, alarm intents and status broadcasts.
     */
    private static final String ACTION = "net.calmerex.bettersleep.action.";

    private ServiceController<BetterSleepService> controller;
    /**
     * Rises by one on every command, so the first command of a test has start id 1, which the
     * status test checks.
     */
    private int startId;

    private static SharedPreferences prefs() {
        return SettingsStore.getPreferences(Device.app(), FreeAppConfig.getInstance());
    }

    @Before
    public void calibratedPhoneWithAdmin() {
        Device.phone(true);
        Device.grantAdmin();
        prefs().edit().putFloat("threshold", 0.1f).putFloat("vectorThreshold", 0.5f).commit();
    }

    @After
    public void destroy() {
        // Only a service that still reports itself active is destroyed, so tests that end with the
        // service stopped or already destroyed skip this.
        if (controller != null && ((BetterSleepServiceBase) controller.get()).serviceActive)
            controller.destroy();
    }

    /**
     * Creates the service on the first call and then reuses the same instance for every later
     * action.
     */
    private BetterSleepServiceBase command(String action) {
        if (controller == null)
            controller = Robolectric.buildService(BetterSleepService.class).create();
        controller.withIntent(new Intent(Device.app(), BetterSleepService.class).setAction(ACTION + action))
                .startCommand(0, ++startId);
        // Runs the work the service posted while handling the command before the caller reads any
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void broadcast(String action) {
        Device.app().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lists the action of every broadcast the app has sent so far, in order, until
     * clearBroadcastIntents empties it.
     */
    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(Device.app()).getBroadcastIntents())
            actions.add(i.getAction());
        return actions;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns null once notification 1 is cancelled, which the tests use to check that it is gone.
     */
    private static Notification notification() {
        return shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static boolean keyguardEnabled() {
        KeyguardManager km = (KeyguardManager) Device.app().getSystemService(Context.KEYGUARD_SERVICE);
        return shadowOf(km.newKeyguardLock("BetterSleep")).isEnabled();
    }

    /**
     * Counts registered listeners whose class name matches exactly, so listeners of any other
     * class are not counted.
     */
    private static int listeners(String className) {
        int count = 0;
        for (android.hardware.SensorEventListener l : shadowOf(Device.sensorManager()).getListeners())
            if (l.getClass().getName().equals(className))
                count++;
        return count;
    }

    /**
     * A ShakeDetector listener stands for the ongoing shake sensor; strong-shake listeners are
     * counted separately by ShakeListener's name.
     */
    private static boolean shakeSensorListening() {
        return listeners("net.calmerex.bettersleep.sensor.ShakeDetector") > 0;
    }

    @Test
    public void startArmsEverythingAndBroadcastsStart() {
        // With delayKeyguard on, a start turns the keyguard off, so keyguardEnabled reads false
        // afterwards.
        prefs().edit().putBoolean("delayKeyguard", true).commit();
        BetterSleepServiceBase service = command("START_SERVICE");

        assertTrue(service.serviceActive && service.sensorActive);
        assertTrue(prefs().getBoolean("autoStart", false));
        assertTrue(shadowOf(Device.app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertNotNull(shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE)).getListener());
        assertFalse(keyguardEnabled());
        // The recovery alarm repeats every fifteen minutes and sends RECOVERY_SERVICE to the boot
        // receiver.
        ShadowAlarmManager.ScheduledAlarm recovery = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, recovery.interval);
        Intent recoveryIntent = shadowOf(recovery.operation).getSavedIntent();
        assertEquals(ACTION + "RECOVERY_SERVICE", recoveryIntent.getAction());
        assertEquals(BetterSleepBootReceiver.class.getName(), recoveryIntent.getComponent().getClassName());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Level 0 is the resting icon; the other tests show 1 just after a shake and 2 while
        // proximity reads near.
        assertEquals(0, notification().iconLevel);
        assertEquals(BetterSleepActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shakeSensorListening());
        assertTrue(broadcasts().contains(ACTION + "SERVICE_START"));
    }

    @Test
    public void refusesToStartUncalibratedOrWithoutAdmin() {
        // A negative vectorThreshold counts as uncalibrated, so the start is refused and the
        // service stops itself.
        prefs().edit().putFloat("vectorThreshold", -1f).commit();
        BetterSleepServiceBase service = command("START_SERVICE");
        assertFalse(service.serviceActive);
        assertTrue(shadowOf(service).isStoppedBySelf());

        prefs().edit().putFloat("vectorThreshold", 0.5f).commit();
        // With calibration restored, removing the admin alone keeps the same service inactive and
        // leaves autoStart false.
        Device.app().getSystemService(android.app.admin.DevicePolicyManager.class)
                .removeActiveAdmin(new android.content.ComponentName(Device.app(), net.calmerex.bettersleep.DeviceAdmin.class));
        command("START_SERVICE");
        assertFalse(service.serviceActive);
        assertFalse(prefs().getBoolean("autoStart", false));
    }

    @Test
    public void stopsWithoutAnAccelerometer() {
        // With no accelerometer left, even a recovery start stops the service at once.
        shadowOf(Device.sensorManager()).removeSensor(Device.sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        BetterSleepServiceBase service = command("RECOVERY_SERVICE");
        assertFalse(service.serviceActive);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Gives the saved intent of the first scheduled alarm with this action, or null when none is
     * scheduled, which is how the tests check a cancellation.
     */
    private static Intent alarmIntent(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if ((ACTION + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return shadowOf(alarm.operation).getSavedIntent();
        return null;
    }

    /**
     * Polls up to 400 times at 20 ms, about 8 s in all, so a level change that lands
     * asynchronously has time to arrive before the final assert.
     */
    private static void waitForIconLevel(int level) throws InterruptedException {
        for (int i = 0; i < 400 && notification().iconLevel != level; i++)
            Thread.sleep(20);
        assertEquals(level, notification().iconLevel);
    }

    /**
     * Sets the interactive state before broadcasting, so receivers that query the power manager
     * see the matching screen state.
     */
    private static void screen(boolean on) {
        shadowOf((PowerManager) Device.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        broadcast(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF);
    }

    @Test
    public void shakeKeepsTheScreenAwakeUnlessProximityIsNear() throws Exception {
        prefs().edit().putBoolean("onlyAfterPSensor", false).commit();
        command("START_SERVICE");
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        // Uptime in nanoseconds; event times below are offsets from it.
        long t = SystemClock.uptimeMillis() * 1000000;
        // Five steady readings of 9.8 give a baseline, and a further steady reading a second later
        // moves the clock and the event time past the start.
        for (int i = 1; i <= 5; i++)
            Device.reading(Sensor.TYPE_ACCELEROMETER, t + i * 1000000L, 0, 0, 9.8f);
        SystemClock.sleep(1000);
        Device.reading(Sensor.TYPE_ACCELEROMETER, t + 1001000000L, 0, 0, 9.8f);
        // Records the hold count after the warm-up, so the assert below counts only the hold
        // caused by the shake.
        int held = shadowOf(wake).getTimesHeld();

        // A jump from 9.8 to 20 is a shake: the wake lock is taken once more and the icon level
        // becomes 1.
        Device.reading(Sensor.TYPE_ACCELEROMETER, t + 1002000000L, 0, 0, 20f);
        assertEquals(held + 1, shadowOf(wake).getTimesHeld());
        assertEquals(1, notification().iconLevel);
        SystemClock.sleep(300);
        waitForIconLevel(0);

        // A proximity reading of 0 is near, giving level 2; a shake a second later then takes no
        // further hold.
        Device.reading(Sensor.TYPE_PROXIMITY, t + 1400000000L, 0f);
        assertEquals(2, notification().iconLevel);
        SystemClock.sleep(1000);
        Device.reading(Sensor.TYPE_ACCELEROMETER, t + 2400000000L, 0, 0, -20f);
        assertEquals(held + 1, shadowOf(wake).getTimesHeld());
    }

    @Test
    public void proximityAfterScreenOnEndsAfterTheScreenTimeoutPlusFiveSeconds() throws Exception {
        // With the screen timeout at 0, the near state should end after 0 + 5 s: it still shows
        // level 2 at 4.9 s and has ended by 5.1 s.
        android.provider.Settings.System.putInt(Device.app().getContentResolver(),
                android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 0);
        command("START_SERVICE");
        Device.reading(Sensor.TYPE_PROXIMITY, 1, 0f);
        assertEquals(2, notification().iconLevel);
        SystemClock.sleep(4900);
        // A real pause lets work outside the fake clock run, so level 2 here shows the state has
        // not ended early.
        Thread.sleep(200);
        assertEquals(2, notification().iconLevel);
        SystemClock.sleep(200);
        waitForIconLevel(0);
    }

    @Test
    public void screenOffSchedulesTheRelockAndListensForStrongShakes() {
        // Relock after 20 s, vibrate, and wake on a strong shake, including one right at screen
        // off.
        prefs().edit().putBoolean("delayKeyguard", true).putLong("keyguardDelayTime", 20000L).putBoolean("vibrate", true)
                .putBoolean("screenOnByShake", true).putBoolean("ignoreShakeAtTurnOff", false).commit();
        command("START_SERVICE");
        screen(false);

        // Screen off stops the ongoing shake sensor.
        assertFalse(shakeSensorListening());
        ShadowAlarmManager.ScheduledAlarm relock = alarms().peekNextScheduledAlarm();
        assertEquals(ACTION + "ENABLE_KEYGUARD", shadowOf(relock.operation).getSavedIntent().getAction());
        assertEquals(SystemClock.elapsedRealtime() + 20000L, relock.triggerAtTime);
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertEquals("BetterSleep_FOR_WAKE", shadowOf(wake).getTag());
        // The reading swings out to x = 10 and back: nothing is held after the swing out, and the
        // wake lock is held once after the return.
        Device.reading(Sensor.TYPE_ACCELEROMETER, 1, 0, 0, 9.8f);
        Device.reading(Sensor.TYPE_ACCELEROMETER, 2, 10f, 0, 9.8f);
        assertEquals(0, shadowOf(wake).getTimesHeld());
        Device.reading(Sensor.TYPE_ACCELEROMETER, 3, 0, 0, 9.8f);
        assertEquals(1, shadowOf(wake).getTimesHeld());

        KeyguardManager km = (KeyguardManager) Device.app().getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode stands for a showing keyguard, so screen on cancels the relock,
        // turns the keyguard on, vibrates the pattern 0, 100, 50, 100 and keeps the shake sensor
        // off.
        shadowOf(km).setInRestrictedInputMode(true);
        screen(true);
        assertNull(alarmIntent("ENABLE_KEYGUARD"));
        assertTrue(keyguardEnabled());
        assertFalse(shakeSensorListening());
        Vibrator vibrator = (Vibrator) Device.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(java.util.Arrays.equals(new long[] {0, 100, 50, 100}, shadowOf(vibrator).getPattern()));

        // Once the user is present, the keyguard is turned off again and the shake sensor resumes.
        shadowOf(km).setInRestrictedInputMode(false);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertFalse(keyguardEnabled());
        assertTrue(shakeSensorListening());
    }

    @Test
    public void strongShakesWakeWithoutAnAccuracyReport() {
        prefs().edit().putBoolean("screenOnByShake", true).putBoolean("ignoreShakeAtTurnOff", false).commit();
        command("START_SERVICE");
        screen(false);
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        Sensor accelerometer = Device.sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Events go straight to the listeners with no accuracy callback first, all with timestamp
        // 1, and the swing out and back still wakes the screen once.
        for (float x : new float[] {0, 10f, 0})
            shadowOf(Device.sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {x, 0, 9.8f}).setTimestamp(1).build(), accelerometer);
        assertEquals(1, shadowOf(wake).getTimesHeld());
    }

    @Test
    public void eachScreenOffListensForStrongShakesForFourSeconds() throws Exception {
        prefs().edit().putBoolean("screenOnByShake", true).putBoolean("ignoreShakeAtTurnOff", false).commit();
        command("START_SERVICE");
        screen(false);
        // Each screen off registers one strong-shake listener, which is gone again after four
        // seconds.
        assertEquals(1, listeners(ShakeListener.class.getName()));
        Thread.sleep(5000);
        assertEquals(0, listeners(ShakeListener.class.getName()));
        // The user is present before the screen-on broadcast arrives, so the sensor is already on.
        shadowOf((PowerManager) Device.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        broadcast(Intent.ACTION_USER_PRESENT);
        screen(true);
        screen(false);
        assertEquals(1, listeners(ShakeListener.class.getName()));
        Thread.sleep(5000);
        assertEquals(0, listeners(ShakeListener.class.getName()));
    }

    @Test
    public void relockStartsTheGuardReenablesTheKeyguardAndLocksAtScreenOn() {
        prefs().edit().putBoolean("delayKeyguard", true).putBoolean("screenOnByShake", true)
                .putBoolean("ignoreShakeAtTurnOff", false).commit();
        command("START_SERVICE");
        screen(false);
        ShadowAlarmManager.ScheduledAlarm relock = alarms().peekNextScheduledAlarm();
        assertEquals(ACTION + "ENABLE_KEYGUARD", shadowOf(relock.operation).getSavedIntent().getAction());
        // Fires the relock alarm and clears started activities, so the next started activity comes
        // from the ENABLE_KEYGUARD command.
        alarms().fireAlarm(relock);
        shadowOf(Device.app()).clearNextStartedActivities();

        // The alarm's action is delivered to the service by hand, as its pending intent would.
        command("ENABLE_KEYGUARD");
        Intent guard = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(GuardActivity.class.getName(), guard.getComponent().getClassName());
        assertTrue((guard.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(keyguardEnabled());

        // With the keyguard back on, screen on finds it locked; the following screen off adds no
        // strong-shake listener and schedules no relock.
        screen(true);
        KeyguardManager km = (KeyguardManager) Device.app().getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(km.isKeyguardLocked());
        int strongShakeListeners = listeners(ShakeListener.class.getName());
        screen(false);
        assertEquals(strongShakeListeners, listeners(ShakeListener.class.getName()));
        assertNull(alarmIntent("ENABLE_KEYGUARD"));
    }

    @Test
    public void callsPauseTheSensorUntilIdle() {
        command("START_SERVICE");
        TelephonyManager tm = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call stops the shake sensor, and the idle state starts it again.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(shakeSensorListening());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(shakeSensorListening());
    }

    @Test
    public void reloadAppliesTheSavedSettings() {
        prefs().edit().putBoolean("delayKeyguard", true).commit();
        BetterSleepServiceBase service = command("START_SERVICE");
        // After the reload, notify off ends the foreground state and removes the notification,
        // delayKeyguard off turns the keyguard back on, and the sensor stays on.
        prefs().edit().putBoolean("delayKeyguard", false).putBoolean("notify", false).commit();
        command("RELOAD_SERVICE");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notification());
        assertTrue(keyguardEnabled());
        assertTrue(service.sensorActive && shakeSensorListening());
    }

    @Test
    public void statusAnswersStartWhileActiveElseStopAndStops() {
        // While not running, the status request answers SERVICE_STOP and stops the service with
        // start id 1, the first command.
        BetterSleepServiceBase service = command("REPORT_SERVICE_STATUS");
        assertTrue(broadcasts().contains(ACTION + "SERVICE_STOP"));
        assertEquals(1, shadowOf(service).getStopSelfId());
        command("START_SERVICE");
        // Clearing first leaves only the answer, which must be exactly one SERVICE_START.
        shadowOf(Device.app()).clearBroadcastIntents();
        command("REPORT_SERVICE_STATUS");
        assertEquals(List.of(ACTION + "SERVICE_START"), broadcasts());
    }

    @Test
    public void toggleStartsThenStopsAndStopUndoesTheStart() {
        prefs().edit().putBoolean("delayKeyguard", true).commit();
        // The first toggle starts the service and the second stops it; destroying it then clears
        // autoStart, cancels the recovery alarm, turns the keyguard on, removes the notification
        // and broadcasts SERVICE_DESTROY.
        BetterSleepServiceBase service = command("TOGGLE_SERVICE");
        assertTrue(service.serviceActive && !keyguardEnabled());
        command("TOGGLE_SERVICE");
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(prefs().getBoolean("autoStart", true));
        assertNull(alarmIntent("RECOVERY_SERVICE"));
        assertTrue(keyguardEnabled());
        assertNull(notification());
        assertTrue(broadcasts().contains(ACTION + "SERVICE_DESTROY"));
    }

    @Test
    public void crashTurnsTheSensorServiceOffAndPassesTheCrashOn() {
        prefs().edit().putBoolean("delayKeyguard", true).commit();
        command("START_SERVICE");
        RuntimeException crash = new RuntimeException("crash");
        // Calls the default handler left in place after the start: it removes the notification and
        // turns the keyguard on, and the same exception object reaches Device.lastCrash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertNull(notification());
        assertTrue(keyguardEnabled());
        assertSame(crash, Device.lastCrash);
    }
}
