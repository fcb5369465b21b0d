package net.calmerex.bettersleep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.provider.Settings;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part under Robolectric, and nothing of the app's: sensors and their readings, the
 * screen-off timeout setting, device admin granted, and the process's own crash handler.
 */
public final class Device {
    static {
        // Android's runtime always has a default handler; a plain JVM has none.
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> lastCrash = e);
    }

    public static volatile Throwable lastCrash;

    /** The listeners that have had their first accuracy report. */
    private static final Set<SensorEventListener> accuracySent = Collections.newSetFromMap(new IdentityHashMap<>());

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    /** A phone: an accelerometer, optionally a proximity sensor, and a 30 s screen timeout. */
    public static void phone(boolean withProximity) {
        addSensor(Sensor.TYPE_ACCELEROMETER, 0.25f, 19.6f);
        if (withProximity)
            addSensor(Sensor.TYPE_PROXIMITY, 0.75f, 5f);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
    }

    private static void addSensor(int type, float power, float maxRange) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setMaximumRange(maxRange);
        // Robolectric has no setter for the power.
        ReflectionHelpers.setField(sensor, "mPower", power);
        shadowOf(sensorManager()).addSensor(sensor);
    }

    public static void grantAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app(), DeviceAdmin.class));
    }

    /** One reading of the given sensor type, delivered as the device does: accuracy first. */
    public static void reading(int type, long timestampNanos, float... values) {
        Sensor sensor = sensorManager().getDefaultSensor(type);
        for (SensorEventListener l : shadowOf(sensorManager()).getListeners())
            if (shadowOf(sensorManager()).hasListener(l, sensor) && !accuracySent.contains(l)) {
                accuracySent.add(l);
                l.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
            }
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(timestampNanos)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(), sensor);
    }
}
