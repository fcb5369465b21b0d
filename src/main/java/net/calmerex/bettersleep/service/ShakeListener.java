/*
 * Counts accelerometer readings that differ from the previous reading by more than the detector's
 * threshold. Once the count reaches the detector's shakeCount, it acquires and releases the wake
 * lock to light the screen, then stops itself. The first event only stores a baseline.
 */
package net.calmerex.bettersleep.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import net.calmerex.util.DebugLog;

/**
 * シェイク検知用センサリスナ
 */
final class ShakeListener implements SensorEventListener {
	final ShakeDetector detector;
	private float[] lastValues;
	private float[] deltaValues = new float[3];
	private int shakeCount;
	private boolean stopped;

	ShakeListener(ShakeDetector detector) {
		this.detector = detector;
	}

	public final synchronized void stop() {
		stopped = true;
		// Clearing the baseline means a reused listener would start again from a fresh first
		// reading.
		lastValues = null;
	}

	@Override
	public final synchronized void onSensorChanged(SensorEvent event) {
		if (stopped == false) {
			if (lastValues == null) {
				lastValues = new float[3];
				System.arraycopy(event.values, 0, lastValues, 0, 3);
			} else {
				deltaValues[0] = lastValues[0] - event.values[0];
				deltaValues[1] = lastValues[1] - event.values[1];
				deltaValues[2] = lastValues[2] - event.values[2];
				// Euclidean distance between readings; for example a change of (6, 0, 4) gives
				// sqrt(52) ≈ 7.2, which exceeds 7.0 and counts.
				float delta = (float) Math.sqrt(
						deltaValues[0] * deltaValues[0] + deltaValues[1] * deltaValues[1]
						+ deltaValues[2] * deltaValues[2]);
				if (delta > detector.shakeThreshold) {
					shakeCount++;
				}

				// The count never resets, so any two over-threshold jumps during this listener's
				// life trigger the wake, however far apart.
				if (shakeCount >= detector.shakeCount) {
					DebugLog.debug("BetterSleep", "DETECT STRONG SHAKE");
					detector.wakeLock.acquire();
					detector.wakeLock.release();
					stop();
				} else {
					// Moving the baseline makes each delta a change between consecutive events
					// rather than from the first one.
					System.arraycopy(event.values, 0, lastValues, 0, 3);
				}
			}
		}
	}

	@Override
	public final synchronized void onAccuracyChanged(Sensor sensor, int accuracy) {
		deltaValues = new float[3];
	}
}
