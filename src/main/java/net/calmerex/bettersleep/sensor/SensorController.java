/*
 * Central hub for shake-to-wake: owns the sensor and power managers, the accelerometer and
 * optional proximity sensor, the wake lock, the shake and proximity listeners and the status
 * notifier. start registers a ShakeDetector whose shakes call wakeUp, which acquires the full wake
 * lock unless the proximity listener has set nearTriggered; stop releases the lock and unregisters
 * both listeners. The notifier exists only while serviceRunning is true, toggled by toggleService,
 * and level changes go through it. Mutating methods synchronize on the controller, which the
 * listeners also call back into.
 */
package net.calmerex.bettersleep.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.SystemClock;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.service.QuietIconNotifier;

public final class SensorController {
    private WakeLockController wakeLock;
    private Context context;
    private AppConfig config;
    private SensorManager sensorManager;
    private PowerManager powerManager;
    private Sensor accelerometer;
    private Sensor proximitySensor;
    private boolean serviceRunning;
    private boolean initialized;
    private ShakeListener shakeListener;
    private ProximityListener proximityListener;
    private QuietIconNotifier notifier;
    /**
     * Written by ProximityListener and cleared on proximity disable or a start without proximity;
     * while true, wakeUp does nothing.
     */
    boolean nearTriggered;
    /**
     * Volatile so getLastTriggerNanos can read it without taking the lock.
     */
    private volatile long lastTriggerNanos;

    public SensorController(Context context, AppConfig config)
            throws SensorNotFoundException {
        this.context = context;
        this.config = config;
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        if (!initialized) {
            // The accelerometer is required, and construction fails without it. Proximity is
            // optional; proximitySensor stays null when it is absent.
            boolean hasAccelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
            Sensor accelerometer = null;
            if (hasAccelerometer)
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer == null)
                throw new SensorNotFoundException("Not found ACCELEROMETER");
            if (hasProximitySensor())
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            this.accelerometer = accelerometer;
            initialized = true;
        }
    }

    private synchronized void releaseOnFinalize() {
        stop(true);
    }

    /**
     * Only the first start after a stop creates and registers a shake listener; later calls keep
     * the existing detector, so new pullStrength and strengthAdjust values apply only after stop.
     * The detector threshold is (1 + strengthAdjust + 0.4) * pullStrength, e.g. 0.5 and 0.1 give
     * 0.75.
     */
    public final synchronized void start(float pullStrength, float strengthAdjust, boolean hasProximity) {
        if(hasProximity)
            enableProximity();
        else
            nearTriggered = false;

        if(serviceRunning)
            setServiceMode(0);

        if(wakeLock == null)
            wakeLock = new WakeLockController(context);

        if(shakeListener == null)
        {
            shakeListener = new ShakeDetector(this, pullStrength, strengthAdjust);
            sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public final synchronized void setServiceMode(int mode) {
        if (serviceRunning && notifier != null)
            notifier.setLevel(mode);
    }

    protected final synchronized void wakeUp(long nanos) {
        // Requires not near, screen reported on, a wake lock from start, and an event time later
        // than the last trigger; lastTriggerNanos is then set from uptime in milliseconds scaled
        // to nanoseconds.
        if (!nearTriggered && powerManager.isScreenOn() && wakeLock != null && lastTriggerNanos < nanos)
        {
            wakeLock.acquire();
            lastTriggerNanos = SystemClock.uptimeMillis() * 1000000;
            if (serviceRunning)
                notifier.setLevel(1);
        }
    }

    /**
     * stop(true) also ends the notifier; stop(false) keeps it and sets level 2, which runs after
     * disableProximity's level 0 and so overrides it.
     */
    public final synchronized void stop(boolean stopService) {
        if (wakeLock != null)
            wakeLock.release();
        if (shakeListener != null) {
            shakeListener.stop();
            shakeListener = null;
        }
        disableProximity();
        if (serviceRunning)
            if (stopService)
                toggleService(false);
            else
                setServiceMode(2);
    }

    public final synchronized boolean isServiceRunning() {
        return serviceRunning;
    }

    public final synchronized void enableProximity() {
        if (proximitySensor != null && proximityListener == null) {
            proximityListener = new ProximityListener(this);
            sensorManager.registerListener(proximityListener,
                    proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public final synchronized void toggleService(boolean shouldRun) {
        // Acts only on a change of state, so repeated calls with the same value neither create a
        // second notifier nor touch a missing one.
        if (serviceRunning != shouldRun) {
            if (shouldRun) {
                notifier = new QuietIconNotifier(context, config);
                notifier.startQuietIcon();
            } else {
                notifier.stopQuietIcon();
                notifier = null;
            }
            serviceRunning = shouldRun;
        }
    }

    public final synchronized void disableProximity() {
        if (proximityListener != null) {
            proximityListener.stop();
            proximityListener = null;
            nearTriggered = false;
            if (serviceRunning)
                notifier.setLevel(0);
        }
    }

    public final boolean hasProximitySensor() {
        return sensorManager.getSensorList(Sensor.TYPE_PROXIMITY).size() > 0;
    }

    public final SensorManager getSensorManager() {
        return sensorManager;
    }

    public final float getProximityPower() {
        return sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getPower();
    }

    /**
     * Garbage collection of the controller stops everything, the notifier included, as stop(true)
     * does.
     */
    protected final void finalize() throws Throwable {
        releaseOnFinalize();
        super.finalize();
    }

    public final float getAccelerometerPower() {
        return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER).getPower();
    }

    public final Sensor getAccelerometer() {
        return accelerometer;
    }

    public final Sensor getProximitySensor() {
        return proximitySensor;
    }

    public final long getLastTriggerNanos() {
        return lastTriggerNanos;
    }
}
