/*
 * Detects shakes from accelerometer events and calls SensorController.wakeUp. The first four
 * events only fill a buffer; the fifth seeds a smoothed vector, and every later event blends the
 * new reading into it. Each event compares the smoothed vector with the previous one (baseline),
 * and a change longer than threshold wakes the owner and starts a 0.5 s cooldown measured on event
 * timestamps. baseline is updated on every event, cooldown included.
 */
package net.calmerex.bettersleep.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import net.calmerex.util.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;

final class ShakeDetector implements ShakeListener {
    private static final int DECAY_WINDOW = 4;
    private static final float SMOOTHING_FACTOR = 2.2F;
    private static final long COOLDOWN_IGNORE = 500000000L; // 0.5s in nanos
    private float smoothed[];
    private float delta[];
    private ArrayList buffer;
    private float baseline[];
    private final SensorController owner;
    private boolean bufferFilled;
    private long cooldownUntil;
    private boolean active;
    private final float threshold;

    public ShakeDetector(SensorController owner, float factor, float bias) {
        smoothed = new float[3];
        delta = new float[3];
        this.owner = owner;
        // Example: factor 0.5 and bias 0.1 give (1 + 0.1 + 0.4) * 0.5 = 0.75.
        threshold = (1.0F + bias + 0.4F) * factor;
        buffer = new ArrayList(DECAY_WINDOW);
        baseline = new float[3];
        active = true;
    }

    public final synchronized void stop() {
        active = false;
        owner.getSensorManager().unregisterListener(this);
    }

    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public final synchronized void onSensorChanged(SensorEvent event) {
        if (!active)
            return;
        long nanos = event.timestamp;
        // Assumes three-axis readings, matching the fixed length of smoothed, delta and baseline.
        float accel[];
        if (!bufferFilled) {
            if (buffer.size() < DECAY_WINDOW) {
                accel = new float[event.values.length];
                System.arraycopy(event.values, 0, accel, 0, accel.length);
                buffer.add(accel);
                return;
            }
            // Initial value: weighted average of the buffered samples, later ones weighing more
            bufferFilled = true;
            float bufWeight = 0.0F;
            float bufWeightF = 1.0F;
            accel = event.values;
            for (Iterator slot = buffer.iterator(); slot.hasNext();) {
                float history[] = (float[]) slot.next();
                for (int i = 0; i < history.length; i++)
                    smoothed[i] += history[i] * bufWeightF;

                bufWeight += bufWeightF;
                bufWeightF *= SMOOTHING_FACTOR;
            }

            for (int i = 0; i < accel.length; i++)
                smoothed[i] += accel[i] * bufWeightF;

            float weightSum = bufWeight + bufWeightF;
            for (int i = 0; i < smoothed.length; i++)
                smoothed[i] /= weightSum;

            buffer = null;
        } else {
            accel = event.values;
            for (int i = 0; i < accel.length; i++)
                smoothed[i] = (baseline[i] + accel[i] * SMOOTHING_FACTOR) / 3.2F;

        }
        if (cooldownUntil <= nanos) {
            for (int i = 0; i < smoothed.length; i++)
                delta[i] = smoothed[i] - baseline[i];

            float sum = delta[0] * delta[0] + delta[1] * delta[1]
                    + delta[2] * delta[2];
            float velocity = (float) Math.sqrt(sum);
            if (Math.abs(velocity) > threshold) {
                owner.wakeUp(nanos);
                cooldownUntil = nanos + COOLDOWN_IGNORE;
            }
        } else if (DebugLog.isDebuggable())
            DebugLog.verbose("BetterSleep", "IGNORE SHAKE:" + (cooldownUntil - nanos));
        System.arraycopy(smoothed, 0, baseline, 0,
                smoothed.length);
    }
}
