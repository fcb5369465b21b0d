/*
 * Turns proximity readings into SensorController's shared nearTriggered flag and notifier levels.
 * A reading below half the sensor's maximum range counts as near: mode 2 is set and nearTriggered
 * becomes true, which blocks shake wake-ups. A later far reading after near sets mode 0 if the
 * service runs and clears the flag.
 */
package net.calmerex.bettersleep.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import net.calmerex.util.DebugLog;

final class ProximityListener implements SensorEventListener {
    private final SensorController owner;
    private float nearThreshold;
    private boolean active;

    public ProximityListener(SensorController controller) {
        owner = controller;
        active = true;
        // Example: a maximum range of 5 gives 2.5, so a reading of 0 is near and 5 is far.
        nearThreshold = owner.getProximitySensor().getMaximumRange() / 2.0F;
    }

    public final synchronized void stop() {
        active = false;
        owner.getSensorManager().unregisterListener(this);
        owner.nearTriggered = false;
    }

    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public final synchronized void onSensorChanged(SensorEvent event) {
        if (!active)
            return;
        if (event.values[0] < nearThreshold) {
            owner.setServiceMode(2);
            if (!owner.nearTriggered)
                DebugLog.debug("BetterSleep", "NEAR");
            owner.nearTriggered = true;
        } else {
            if (owner.nearTriggered && owner.isServiceRunning())
                owner.setServiceMode(0);
            if (owner.nearTriggered)
                DebugLog.debug("BetterSleep", "NOT NEAR");
            owner.nearTriggered = false;
        }
    }
}
