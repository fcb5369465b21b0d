/*
 * Keeps a sensor controller running while the service is active and the screen is on, and pauses
 * it on screen off and during calls. Commands are intents whose actions are the preferences name
 * plus a suffix; onStartCommand routes them, and the activating ones reach the deprecated onStart
 * through the default Service.onStartCommand. Activation registers ScreenReceiver and
 * PhoneCallListener, may disable the keyguard, arms a recovery alarm and saves autoStart. Those
 * helpers change the package-private fields while holding this service's monitor, and onDestroy
 * reverses activation.
 */
package net.calmerex.bettersleep.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.DeviceAdmin;
import net.calmerex.bettersleep.SettingsStore;
import net.calmerex.bettersleep.sensor.SensorController;
import net.calmerex.bettersleep.sensor.SensorNotFoundException;
import net.calmerex.util.DebugLog;
import net.calmerex.util.PlatformFlags;
import net.calmerex.util.TimedTask;

public abstract class BetterSleepServiceBase extends Service 
{
	abstract public AppConfig getConfig();
	
	/**
	 * Static and built in onCreate, so each action is null until an instance has been created;
	 * enableKeyguardAction is package-private because ScreenReceiver targets it.
	 */
	private static String startAction;
	private static String stopAction;
	private static String destroyAction;
	private static String startServiceAction;
	private static String stopServiceAction;
	private static String reloadAction;
	private static String toggleAction;
	private static String reportStatusAction;
	private static String recoveryAction;
	static String enableKeyguardAction;

	/**
	 * Vibrator timings in milliseconds: no wait, buzz 100, pause 50, buzz 100; ScreenReceiver
	 * plays it once with repeat index -1.
	 */
	static final long[] vibratePattern = {0, 100, 50, 100};
	
	/**
	 * Captured at class initialisation, before onCreate installs CrashHandler, so CrashHandler can
	 * hand exceptions on to the earlier handler.
	 */
	static final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	/**
	 * Set only by requestStop and cleared on activation; onDestroy clears autoStart and cancels
	 * the recovery alarm only when it is true.
	 */
	private boolean stopRequested;
	
	SettingsStore settings;
	
	SensorController sensorController;
	private TimedTask afterScreenOnTask;
	private ScreenReceiver screenReceiver;
	TelephonyManager telephonyManager;
	PowerManager powerManager;
	AlarmManager alarmManager;
	DevicePolicyManager devicePolicyManager;
	Vibrator vibrator;
	KeyguardController lockController;
	private PhoneCallListener phoneListener;
	private PendingIntent alarmIntent;
	PendingIntent keyguardIntent;
	
	boolean serviceActive;
	boolean sensorActive;
	boolean phoneBusy;
	private boolean foregroundStarted;
	
	/**
	 * Does nothing while the sensor is already off, so repeated calls are harmless. It stops the
	 * proximity timer before the controller; onDestroy passes true, every other caller false.
	 */
	final void stopSensor(boolean toggleService)
	{
		if (sensorActive)
		{
			if (afterScreenOnTask != null)
			{
				afterScreenOnTask.stop();
				afterScreenOnTask = null;
			}
			sensorController.stop(toggleService);
			sensorActive = false;
			sendBroadcast(new Intent(stopAction));
			DebugLog.debug("BetterSleep", "STOP SENSOR");
		}
	}
	
	/**
	 * commit writes synchronously, so the value is stored before the caller goes on.
	 */
	private void saveAutoStart(boolean autoStart) 
	{
		SharedPreferences p = getSharedPreferences(getConfig().getPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.putBoolean("autoStart", autoStart);
		editor.commit();
	}
	
	/**
	 * Starts only with the sensor off, the service active, no call and the screen on; otherwise it
	 * returns and a later screen-on, unlock or call-idle event retries.
	 */
	final void startSensor()
	{
		if (!sensorActive && serviceActive && !phoneBusy && powerManager.isScreenOn())
		{
			settings = SettingsStore.load(this, getConfig());
			sensorController.toggleService(settings.isNotify());
			sensorController.start(settings.getVectorThreshold(), settings.getSensitivity(), settings.isUseProximitySensor() && !settings.isOnlyAfterPSensor());
			if (settings.isOnlyAfterPSensor() && settings.isUseProximitySensor())
			{
				if (afterScreenOnTask == null)
				{
					afterScreenOnTask = new ScreenOnTask(this);
					new Thread(afterScreenOnTask, "AfterScreenOnThread").start();
				}
				sensorController.enableProximity();
				try
				{
					// proximity stays active until shortly after the screen timeout (capped at 10 minutes)
					long time = Math.min(Settings.System.getLong(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT), 600000L) + 5000L;
					// Example: a 30000 ms screen timeout schedules ScreenOnTask after 35000 ms; a
					// 1800000 ms timeout is capped to 600000, giving 605000.
					afterScreenOnTask.scheduleIn(time);
				}
				catch (Settings.SettingNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
			}
			sendBroadcast(new Intent(startAction));
			sensorActive = true;
			DebugLog.debug("BetterSleep", "START SENSOR");
		}
	}
	
	/**
	 * The flag is set before stopSelf so onDestroy can tell a requested stop from other
	 * destruction.
	 */
	private void requestStop()
	{
		stopRequested = true;
		stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		DebugLog.init(this);
		
		sensorActive = false;
		serviceActive = false;
		phoneBusy = false;
		
		startAction = getConfig().getPreferencesName() + ".action.SERVICE_START";
		stopAction = getConfig().getPreferencesName() + ".action.SERVICE_STOP";
		destroyAction = getConfig().getPreferencesName() + ".action.SERVICE_DESTROY";
		startServiceAction = getConfig().getPreferencesName() + ".action.START_SERVICE";
		stopServiceAction = getConfig().getPreferencesName() + ".action.STOP_SERVICE";
		reloadAction = getConfig().getPreferencesName() + ".action.RELOAD_SERVICE";
		toggleAction = getConfig().getPreferencesName() + ".action.TOGGLE_SERVICE";
		reportStatusAction = getConfig().getPreferencesName() + ".action.REPORT_SERVICE_STATUS";
		recoveryAction = getConfig().getPreferencesName() + ".action.RECOVERY_SERVICE";
		enableKeyguardAction = getConfig().getPreferencesName() + ".action.ENABLE_KEYGUARD";
		
		settings = SettingsStore.load(this, getConfig());
		
		// Without a sensor the service asks to stop and leaves sensorController null, which
		// onStart checks before activating.
		try
		{
			sensorController = new SensorController(this, getConfig());
		}
		catch (SensorNotFoundException e)
		{
			stopSelf();
		}
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		lockController = new KeyguardController(this);

		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		// devicePolicyManager stays null before Froyo; its uses in onStart and ScreenReceiver sit
		// behind the same flag.
		if (PlatformFlags.hasFroyo) {
			devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		}
		
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		Thread.currentThread().getThreadGroup().setMaxPriority(Thread.MAX_PRIORITY);
		
		// With autoStart saved, the service sends itself a recovery command, which onStartCommand
		// passes to onStart, so a new instance reactivates on its own.
		if (settings.isAutoStart()) {
			Intent i = new Intent(this, getConfig().getServiceClass());
			i.setAction(recoveryAction);
			startService(i);
			DebugLog.debug("BetterSleep", "RESTART SERVICE");
		}

		DebugLog.debug("BetterSleep", "SERVICE CREATE");
	}
	
	@Override
	public void onDestroy()
	{
		stopSensor(true);
		// Only an active service stopped through requestStop clears autoStart; other destruction
		// leaves it on, so the boot receiver and onCreate still restart it.
		if (serviceActive && stopRequested)
		{
			saveAutoStart(false);
		}
		
		serviceActive = false;
		
		if (screenReceiver != null)
		{
			screenReceiver.releaseResources();
			unregisterReceiver(this.screenReceiver);
		}
		
		if (phoneListener != null)
		{
			phoneListener.stopListening();
		}
		
		if (lockController != null && !lockController.isKeyguardEnabled())
		{
			lockController.enableKeyguard();
		}
		
		if (afterScreenOnTask != null)
		{
			afterScreenOnTask.stop();
		}
		
		if (keyguardIntent != null) 
		{
			alarmManager.cancel(keyguardIntent);
		}
		
		// The recovery alarm survives unless stop was requested, so its broadcasts can still
		// revive the service.
		if (stopRequested && alarmIntent != null)
		{
			alarmManager.cancel(alarmIntent);
		}
		
		stopForeground(true);
		
		foregroundStarted = false;
		
		super.onDestroy();
		
		sendBroadcast(new Intent(destroyAction));
		DebugLog.debug("BetterSleep", "SERVICE DESTROY");
	}

	/**
	 * Synchronized on this service, the monitor the helpers also take. An active service only
	 * retries a stopped sensor; otherwise activation runs, and any failed check stops the service
	 * without activating it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public synchronized void onStart(Intent intent, int startId)
	{
		if (serviceActive) {
			if (!sensorActive) {
				startSensor();
			}
		} else {
			// Stops if the enable check fails or there is no accelerometer, or from Froyo on if device
			// admin is inactive, which lockNow needs.
			if (!settings.updateEnableValue() || sensorController == null) {
				stopSelf();

			} else {
				if (PlatformFlags.hasFroyo) {
					ComponentName devAdminReceiver = new ComponentName(this, DeviceAdmin.class);
					if (!devicePolicyManager.isAdminActive(devAdminReceiver)) {
						stopSelf();
						return;
					}
	
				}
				serviceActive = true;
				stopRequested = false;
				
				super.onStart(intent, startId);
	
				screenReceiver = new ScreenReceiver(this);
				IntentFilter filter = new IntentFilter();
	
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				filter.addAction(Intent.ACTION_USER_PRESENT);
				filter.addAction(Intent.ACTION_POWER_CONNECTED);
				filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
	
				// SCREEN_ON and SCREEN_OFF reach only receivers registered in code like this one.
				registerReceiver(this.screenReceiver, filter);
	
				phoneListener = new PhoneCallListener(this);
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	
				if (settings.isDelayKeyguard() && !lockController.isKeyguardRestricted())
				{
					lockController.disableKeyguard();
				}
	
				// periodic broadcast so the receiver can restart the service if it was killed
				Intent i = new Intent(this, getConfig().getBootReceiverClass());
				i.setAction(recoveryAction);
				// Request code 0 and flags 0 give the same PendingIntent for the same intent, so a
				// repeated activation replaces the alarm rather than adding one; ELAPSED_REALTIME
				// does not wake the device.
				alarmIntent = PendingIntent.getBroadcast(this, 0, i, 0);
				alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
	
				saveAutoStart(true);
	
				DebugLog.debug("BetterSleep", "SERVICE START");
	
				if (settings.isNotify()) {
					startForeground(1, QuietIconNotifier.createDefaultNotification(this, getConfig()));
					foregroundStarted = true;
				}
	
				startSensor();
	
				// Sent even when startSensor declined, say with the screen off, so listeners learn
				// the service is running.
				sendBroadcast(new Intent(startAction));
				DebugLog.debug("BetterSleep", startAction);
			}
		}
	}
	
	/**
	 * Reloads settings on every command, then routes by action. Only the start, toggle-to-start,
	 * recovery and autoStart-without-action paths reach onStart through the default
	 * onStartCommand, which chooses its own stickiness.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		settings = SettingsStore.load(this, getConfig());
		// A null intent, which the system passes when restarting a sticky service, activates if
		// autoStart is on; with it off, every equals check fails and the stopSelf at the end runs.
		if (intent == null && settings.isAutoStart()) {
			return super.onStartCommand(intent, flags, startId);
		}
		else 
		{
			String action = intent != null ? intent.getAction() : null;
			DebugLog.debug("BetterSleep", action);
			
			if (reportStatusAction.equals(action))
			{
				if (serviceActive) {
					sendBroadcast(new Intent(startAction));
					return START_STICKY;	
				}
				else {
					sendBroadcast(new Intent(stopAction));
					stopSelf(startId);
					return START_NOT_STICKY;
				}
			}
			else if (startServiceAction.equals(action))
			{
				return super.onStartCommand(intent, flags, startId);
			}
			else if (stopServiceAction.equals(action))
			{
				requestStop();
				return START_STICKY;
			}
			else if (reloadAction.equals(action))
			{
				// Applies changed settings to a running service: the notification is removed
				// before and added after the sensor restart, a leftover proximity timer is
				// dropped, and the keyguard follows the delay setting.
				if (serviceActive)
				{
					if (foregroundStarted && !settings.isNotify())
					{
						stopForeground(true);
						foregroundStarted = false;
					}
					stopSensor(false);
					startSensor();
					if (!foregroundStarted && settings.isNotify())
					{
						startForeground(1, QuietIconNotifier.createDefaultNotification(this, getConfig()));
						foregroundStarted = true;
					}
					if ((!settings.isOnlyAfterPSensor() || !settings.isUseProximitySensor())
						&& afterScreenOnTask != null) {
						afterScreenOnTask.stop();
						afterScreenOnTask = null;
					}
		
					if (!settings.isDelayKeyguard()) {
						lockController.enableKeyguard();
					}
					else if (!lockController.isKeyguardRestricted()) {
						lockController.disableKeyguard();
					}
				}
				
				return START_STICKY;
			}
			else if (toggleAction.equals(action))
			{
				// Decides by sensorActive: an active service whose sensor is off, for example
				// during a call, goes to onStart, which only retries the sensor.
				if (sensorActive)
				{
					requestStop();
					return START_STICKY;
				}
				else
				{
					return super.onStartCommand(intent, flags, startId);
				}
			}
			else if (recoveryAction.equals(action))
			{
				return super.onStartCommand(intent, flags, startId);
			}
			else if (enableKeyguardAction.equals(action))
			{
				keyguardIntent = null;
				
				if (serviceActive) {
					DebugLog.debug("BetterSleep", "Enable Keyguard");
					Intent i = new Intent(this, getConfig().getGuardActivityClass());
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					
					lockController.enableKeyguard();
					if (screenReceiver != null) {
						// The wake lock wakes the screen for up to 5000 ms; on the resulting
						// SCREEN_ON ScreenReceiver releases it and may lock the screen, and the
						// next SCREEN_OFF only clears the flag.
						screenReceiver.skipScreenOff = true;
						screenReceiver.screenWakeLock.acquire(5000L);						
					}
				}
			}
			else if (action == null && settings.isAutoStart()) {
				return super.onStartCommand(intent, flags, startId);	
			}
			// Keyguard commands and unknown actions end here; stopSelf(startId) stops the service
			// only if no newer start arrived.
			if (!serviceActive)
			{
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}
	}
	
}
