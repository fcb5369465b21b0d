/*
 * Restarts the edition's service after boot, when apps on external storage become available, or
 * when the service's own 15-minute recovery alarm broadcast arrives, but only while the stored
 * autoStart setting is on. The subclass supplies the config, which gives the service class and the
 * action prefix. Boot sends the start action; the other two send the recovery action.
 */
package net.calmerex.bettersleep.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.SettingsStore;
import net.calmerex.util.DebugLog;

abstract public class BetterSleepBootReceiverBase extends
		BroadcastReceiver {

	abstract public AppConfig getConfig();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Logging is set up before the first debug call, and settings are reloaded on each
		// broadcast so the current autoStart value decides.
		DebugLog.init(context);
		DebugLog.debug("BetterSleep", intent.getAction());
		SettingsStore settings = SettingsStore.load(context, getConfig());
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			if (settings.isAutoStart()) {
				Intent service = new Intent(context, getConfig().getServiceClass());
				service.setAction(getConfig().getPreferencesName() + ".action.SERVICE_START");
				context.startService(service);
			}
		} else if ((getConfig().getPreferencesName() + ".action.RECOVERY_SERVICE")
				.equals(intent.getAction())) {
			if (settings.isAutoStart()) {
				Intent service = new Intent(context, getConfig().getServiceClass());
				service.setAction(getConfig().getPreferencesName() + ".action.RECOVERY_SERVICE");
				context.startService(service);
			}
		} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(intent.getAction())) {
			if (settings.isAutoStart()) {
				Intent service = new Intent(context, getConfig().getServiceClass());
				service.setAction(getConfig().getPreferencesName() + ".action.RECOVERY_SERVICE");
				context.startService(service);
				DebugLog.debug("BetterSleep", "RESTART SERVICE");
			}
		}
	}

}
