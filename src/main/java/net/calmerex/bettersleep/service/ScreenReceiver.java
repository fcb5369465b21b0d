/*
 * Handles screen, unlock and power broadcasts under the service's monitor. Screen off stops the
 * sensor, may schedule a one-shot ENABLE_KEYGUARD command after the keyguard delay, and may open a
 * shake window: a ShakeDetector, a StrongShakeTimeoutTask on a Scheduler run by a daemon thread,
 * and a partial wake lock. Screen on closes the window, cancels a pending keyguard alarm, may
 * vibrate and restarts the sensor. skipScreenOff short-circuits the next on and off.
 */
package net.calmerex.bettersleep.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import net.calmerex.bettersleep.StringIds;
import net.calmerex.util.DebugLog;
import net.calmerex.util.PlatformFlags;
import net.calmerex.util.Scheduler;

final class ScreenReceiver extends BroadcastReceiver {
	final BetterSleepServiceBase service;
	/**
	 * Not reference-counted, so one release undoes any number of acquires; ACQUIRE_CAUSES_WAKEUP
	 * turns the screen on when acquired.
	 */
	PowerManager.WakeLock screenWakeLock;
	/**
	 * Keeps the CPU running with the screen off while a shake window is open.
	 */
	PowerManager.WakeLock keyguardWakeLock;
	boolean skipScreenOff;

	/**
	 * True only after a power-connected broadcast with stay-on-while-plugged-in non-zero; before
	 * Froyo it blocks keyguard scheduling.
	 */
	private boolean pluggedIn;
	Scheduler jobQueue;
	private Thread jobThread;
	private Runnable stopShakeTask;
	ShakeDetector shakeDetector;

	public ScreenReceiver(BetterSleepServiceBase service) {
		this.service = service;
		this.screenWakeLock = service.powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"BetterSleep_FOR_SCREEN_ONOFF");
		this.screenWakeLock.setReferenceCounted(false);
		this.keyguardWakeLock = service.powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "BetterSleep_FOR_ENABLE_KEYGUARD");
		this.keyguardWakeLock.setReferenceCounted(false);
	}

	/**
	 * Stops the queue and waits for its thread so no queued task runs afterwards; an interrupted
	 * wait is only logged and the fields are cleared anyway.
	 */
	public final void releaseResources() {
		if (jobThread != null) {
			jobQueue.stop();
			try {
				jobThread.join();
			} catch (InterruptedException e) {
				DebugLog.warn("BetterSleep", e.getMessage());
			}
			this.jobThread = null;
			this.jobQueue = null;
		}
		// Stopping the queue dropped the timeout that stops the shake listener.
		if (shakeDetector != null) {
			shakeDetector.stopListening();
			shakeDetector = null;
		}
		if (keyguardWakeLock.isHeld())
			keyguardWakeLock.release();
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		synchronized (service) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				DebugLog.debug("BetterSleep", "SCREEN_ON");
				// Acts only with the service active and the sensor off; a SCREEN_ON while the
				// sensor runs changes nothing.
				if (service.serviceActive && !service.sensorActive) {
					if (service.settings.isDelayKeyguard()) {
						try
						{
							// A screen-on caused by the service's keyguard step: drop the wake
							// lock, lock at once through device admin unless a call is active, and
							// skip the rest.
							if (this.skipScreenOff) {
								if (this.screenWakeLock.isHeld())
									this.screenWakeLock.release();
								if (PlatformFlags.hasFroyo && !service.phoneBusy)
								{
									service.devicePolicyManager.lockNow();
								}
								return;
							}
						}
						catch(SecurityException e)
						{
							// lockNow can throw SecurityException without admin rights; the
							// message is shown and handling goes on as a normal screen-on.
							DebugLog.error("BetterSleep", e.getMessage());
							Toast.makeText(service, StringIds.securityErrorMessage, Toast.LENGTH_LONG).show();
						}
						// The screen came back before the delay ran out, so the pending keyguard
						// alarm is cancelled.
						if (service.keyguardIntent != null) {
							service.alarmManager.cancel(service.keyguardIntent);
							service.keyguardIntent = null;
						}

						if (!service.lockController.isKeyguardEnabled()
								&& service.lockController.isKeyguardRestricted()) {
							service.lockController.enableKeyguard();
						}
					}

					if (jobThread != null) {
						jobQueue.stop();
						try {
							jobThread.join();
						} catch (InterruptedException e) {
							DebugLog.warn("BetterSleep", e.getMessage());
						}
						this.jobThread = null;
						this.jobQueue = null;
					}
					if (keyguardWakeLock.isHeld())
						keyguardWakeLock.release();

					if (this.shakeDetector != null) {
						if (jobQueue != null)
							jobQueue.remove(stopShakeTask);
						shakeDetector.stopListening();
						this.shakeDetector = null;
					}

					if (service.settings.isVibrate() && !service.phoneBusy 
					&& service.powerManager.isScreenOn()) {
						service.vibrator.vibrate(service.vibratePattern, -1);
					}

					if (!service.lockController.isKeyguardRestricted()) {
						service.startSensor();
					}
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				DebugLog.debug("BetterSleep", "SCREEN_OFF");
				if (service.serviceActive || service.sensorActive) {
					service.stopSensor(false);

					if (service.settings.isDelayKeyguard()) {
						// Second half of the keyguard step: the flag is reset and neither the
						// keyguard alarm nor a shake window is set up.
						if (this.skipScreenOff) {
							this.skipScreenOff = false;
							return;
						}
						// re-enable the keyguard after the configured delay
						if (!service.phoneBusy 
						&& (PlatformFlags.hasFroyo || !pluggedIn)
						&& !service.lockController.isKeyguardEnabled()) {
							// Reached only when no call is active and this app holds the keyguard
							// disabled. Before Froyo it also needs the device unplugged or stay-on
							// unset.
							Intent i = new Intent(service, service.getConfig().getServiceClass());
							i.setAction(BetterSleepServiceBase.enableKeyguardAction);
							service.keyguardIntent = PendingIntent.getService(
									service, 0, i, PendingIntent.FLAG_ONE_SHOT);

							// Example: a 60000 ms delay wakes the device 60 s after screen off
							// unless a SCREEN_ON cancels first; FLAG_ONE_SHOT allows one use of
							// the PendingIntent.
							service.alarmManager.set(
									AlarmManager.ELAPSED_REALTIME_WAKEUP,
									SystemClock.elapsedRealtime()
											+ service.settings.getKeyguardDelayTime(),
									service.keyguardIntent);
						}
					}

					// With ignore-at-turn-off on, the last trigger, divided down from nanoseconds
					// to milliseconds, must be over 5000 ms back; a trigger at 100000 ms with
					// uptime 103000 gives 3000, so no window opens.
					if (service.settings.isScreenOnByShake() && !skipScreenOff && !service.phoneBusy
					&& (!service.settings.isIgnoreShakeAtTurnOff() || SystemClock
							.uptimeMillis() - service.sensorController.getLastTriggerNanos()/1000000
							> 5000L)) {

						// The queue and its daemon thread are created lazily and reused while a window
						// is open. Once ScreenOffTask has released the CPU wake lock and stopped the
						// queue, its thread ends and both are made anew.
						if (jobQueue == null || !keyguardWakeLock.isHeld()) {
							jobQueue = new Scheduler();
							jobQueue.setIdleCallback(new ScreenOffTask(this));
							jobThread = null;
						}

						this.shakeDetector = new ShakeDetector(service);
						DebugLog.debug("BetterSleep", "START wakeByStrongShake");
						shakeDetector.startListening();
						jobQueue.schedule(new StrongShakeTimeoutTask(this));
						if (jobThread == null) {
							jobThread = new Thread(jobQueue,
									"JobsAfterOffScreen");
							jobThread.setDaemon(true);
							jobThread.start();
						}
						// Held with no timeout until ScreenOffTask, a SCREEN_ON or
						// releaseResources releases it.
						keyguardWakeLock.acquire();
					}
				}
			} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				DebugLog.debug("BetterSleep", "USER_PRESENT");
				// After unlock, delay mode disables the keyguard again and the sensor is
				// restarted.
				if (service.serviceActive || service.sensorActive) {
					if (service.settings.isDelayKeyguard()) {
						service.lockController.disableKeyguard();
					}
					service.startSensor();
				}
			} else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
				DebugLog.debug("BetterSleep", "POWER_CONNECTED");
				try {
					this.pluggedIn = Settings.System.getInt(
							service.getContentResolver(),
							Settings.System.STAY_ON_WHILE_PLUGGED_IN) 
							!= 0;
				} catch (Settings.SettingNotFoundException e) {
					throw new IllegalStateException(e);
				}
			} else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent
					.getAction())) {
				DebugLog.debug("BetterSleep", "POWER_DISCONNECTED");
				this.pluggedIn = false;
			}
		}
	}
}
