/*
 * App widget provider that draws each widget as an icon showing whether the service is running;
 * tapping the icon sends a toggle intent to the service. The first enable registers a
 * ProviderReceiver for configuration changes, asks the service to report its status and redraws
 * all widgets. Redraws look up the running services. The service start and destroy broadcasts set
 * the icon directly instead. Deleting widgets, or removing the last one, clears their stored
 * preferences. Subclasses supply the AppConfig.
 */
package net.calmerex.bettersleep.widget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RemoteViews;

import java.util.List;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.Icons;
import net.calmerex.bettersleep.IdRes;
import net.calmerex.bettersleep.LayoutIds;
import net.calmerex.util.DebugLog;

/**
 * BetterSleep アプリのウィジェット
 */
public abstract class BetterSleepWidgetProvider extends AppWidgetProvider {
	// Static: Android makes a new provider for each broadcast, and onDisabled must reach the
	// receiver that onEnabled registered.
	private static Context context;
	private static BroadcastReceiver receiver;

	protected abstract AppConfig getComponents();

	/**
	 * サービスにステータス送信(要求)を促す
	 */
	final void reportServiceStatus(Context context) {
		Intent serviceIntent = new Intent(context.getApplicationContext(), getComponents().getServiceClass());
		// Actions are prefixed with the preferences name, so each AppConfig has its own action
		// strings.
		serviceIntent.setAction(getComponents().getPreferencesName() + ".action.REPORT_SERVICE_STATUS");
		context.startService(serviceIntent);
	}

	/**
	 * 自分の Widget に対しクリックリスナをセットする
	 */
	public static void updateWidget(Context context, AppConfig appConfig, AppWidgetManager manager, int appWidgetId) {
		RemoteViews views = buildViews(context, appConfig, appWidgetId);
		manager.updateAppWidget(appWidgetId, views);
	}
	private static RemoteViews buildViews(Context context, AppConfig appConfig, int appWidgetId) {
		// Reads the label choice saved by the configure activity; an unconfigured widget gets the
		// layout without a label.
		boolean isShowLabel = BetterSleepWidgetConfigure.loadBoolean(context, appConfig, appWidgetId, "SHOW_LABEL");
		int layout;
		if (isShowLabel == true) {
			layout = LayoutIds.layoutWithLabel;
		} else {
			layout = LayoutIds.layoutWithoutLabel;
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), layout);
		// Running service gives the alert icon, otherwise the disabled icon.
		if (isServiceRunning(context, appConfig)) {
			views.setImageViewResource(IdRes.iconView, Icons.iconAlert);
		} else {
			views.setImageViewResource(IdRes.iconView, Icons.iconDisabled);
		}
		Intent serviceIntent = new Intent(context, appConfig.getServiceClass());
		serviceIntent.setAction(appConfig.getPreferencesName() + ".action.TOGGLE_SERVICE");
		// Request code 0 and an identical intent for every widget, so all widgets' taps resolve to
		// the same PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, 0);
		views.setOnClickPendingIntent(IdRes.iconView, pendingIntent);
		return views;
	}

	private static void updateWidgets(Context context, AppConfig appConfig, AppWidgetManager wm, int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			updateWidget(context, appConfig, wm, appWidgetId);
		}
	}

	private static boolean isServiceRunning(Context context, AppConfig appConfig) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		boolean result = false;
		// Scans at most 512 running services and matches by class name against the configured
		// service's canonical name.
		List<ActivityManager.RunningServiceInfo> rsiList = activityManager.getRunningServices(512);
		String targetClassName = appConfig.getServiceClass().getCanonicalName();
		for (ActivityManager.RunningServiceInfo rsi : rsiList) {
			if (targetClassName.equals(rsi.service.getClassName())) {
				result = true;
				break;
			}
		}
		return result;
	}

	final void updateAllWidgets(Context context) {
		ComponentName componentName = new ComponentName(context, getComponents().getWidgetProviderClass());
		AppWidgetManager wm = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = wm.getAppWidgetIds(componentName);
		updateWidgets(context, getComponents(), AppWidgetManager.getInstance(context), appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		if (this.context != null) {
            this.context.unregisterReceiver(receiver);
            this.context = null;
        }
		// Removes every "WIDGET." key, since disabling means no widget of this provider remains.
		BetterSleepWidgetConfigure.removeAllWidgetPreferences(context, getComponents());
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		DebugLog.init(context);
		DebugLog.debug("BetterSleep", "Widget:Enabled");
		super.onEnabled(context);
        // Registers only while no receiver is held, so repeated enables do not stack receivers.
        if (this.context == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            // The application context is kept for registration because the broadcast's context is
            // short-lived.
            this.context = context.getApplicationContext();
            receiver = new ProviderReceiver(this);
            this.context.registerReceiver(receiver, intentFilter);
        }
        // Asks the service for status before redrawing; the service's reply broadcasts then
        // correct the icons.
        reportServiceStatus(context);
        updateAllWidgets(context);
	}

	@Override
	public synchronized void onDeleted(Context context, int[] appWidgetIds) {
		DebugLog.debug("BetterSleep", "Widget:Deleted");
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			// Each deleted widget loses only its own "WIDGET.<id>." keys.
			BetterSleepWidgetConfigure.removeWidgetPreferences(context, getComponents(), appWidgetId);
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public synchronized void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		DebugLog.debug("BetterSleep", "Widget:Update");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidgets(context, getComponents(), appWidgetManager, appWidgetIds);
        reportServiceStatus(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.init(context);
		DebugLog.debug("BetterSleep", "Widget:Receive");
		// super dispatches the standard widget broadcasts to onUpdate, onDeleted, onEnabled and
		// onDisabled before the handling below.
		super.onReceive(context, intent);
		ComponentName componentName = new ComponentName(context, getComponents().getWidgetProviderClass());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
		String action = intent.getAction();
		String serviceStartAction = getComponents().getPreferencesName() + ".action.SERVICE_START";
		String serviceDestroyAction = getComponents().getPreferencesName() + ".action.SERVICE_DESTROY";
		int alertType;
		// For example an action "<preferences name>.action.SERVICE_START" sets alertType 1, which
		// forces the alert icon on every widget.
		if (serviceStartAction.equals(action)) {
			DebugLog.debug("BetterSleep", "Widget: DETECT SERVICE START");
			alertType = 1;
		} else if (serviceDestroyAction.equals(action)) {
			DebugLog.debug("BetterSleep", "Widget: DETECT SERVICE DESTROY");
			alertType = 0;
		} else {
			// Any other action, including the standard widget ones, just redraws every widget from
			// the running-services check.
			updateWidgets(context, getComponents(), AppWidgetManager.getInstance(context), appWidgetIds);
			return;
		}
		for (int i = 0; i < appWidgetIds.length; i++) {
			AppConfig appConfig = getComponents();
			int appWidgetId = appWidgetIds[i];
			// buildViews picks the layout and tap intent; the icon it chose from the services list
			// is then replaced by the state the broadcast announced.
			RemoteViews views = buildViews(context, appConfig, appWidgetId);
			switch (alertType) {
			case 0:
				views.setImageViewResource(IdRes.iconView, Icons.iconDisabled);
				break;
			case 1:
				views.setImageViewResource(IdRes.iconView, Icons.iconAlert);
				break;
			default:
				break;
			}
			AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
		}
	}
}
