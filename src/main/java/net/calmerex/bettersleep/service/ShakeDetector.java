/*
 * Holds the shake settings read by ShakeListener and a wake lock that turns the screen on. It
 * registers a fresh listener on the default accelerometer, and that listener triggers the wake
 * lock itself. Two readings above a 7.0 change count as a shake.
 */
package net.calmerex.bettersleep.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

/**
 * 加速度センサーでシェイクを検知し画面を点灯させる
 */
public final class ShakeDetector {
	private Context context;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private ShakeListener listener;
	PowerManager.WakeLock wakeLock;
	float shakeThreshold;
	int shakeCount;

	public ShakeDetector(Context context) {
		this.context = context;
		shakeCount = 2;
		shakeThreshold = 7.0F;
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
				"BetterSleep_FOR_WAKE");
		// Not reference counted, so the listener's single acquire followed by release leaves the
		// lock released.
		wakeLock.setReferenceCounted(false);
		sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public final void startListening() {
		// A new listener on each start begins with no baseline and a zero count.
		listener = new ShakeListener(this);
		sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	public final void stopListening() {
		if (listener != null) {
			// Marking the listener stopped before unregistering makes any event still delivered
			// afterwards a no-op.
			listener.stop();
			sensorManager.unregisterListener(listener);
			listener = null;
		}
	}
}
