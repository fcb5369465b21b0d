/*
 * Configuration activity for a new widget: it reads the widget id from the launch intent and
 * finishes at once when none is given. Its button's ConfigureClickListener saves the choice and
 * returns the result. The static helpers store per-widget booleans in the app's preferences under
 * keys "WIDGET.<id>.<key>". They also remove those keys for one widget or for every widget.
 * Subclasses supply the AppConfig.
 */
package net.calmerex.bettersleep.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.IdRes;
import net.calmerex.bettersleep.LayoutIds;
import net.calmerex.bettersleep.SettingsStore;

public abstract class BetterSleepWidgetConfigure extends Activity {
	int widgetId;

	public BetterSleepWidgetConfigure() {
		// Stays invalid unless onCreate finds an id in the intent extras.
		widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	}

	public abstract AppConfig getComponents();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.configureLayout);

		Button button = (Button) findViewById(IdRes.configureButton);
		button.setOnClickListener(new ConfigureClickListener(this));

		// Cancelled is set first, so backing out or the early finish below reports cancellation to
		// the host.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
	}

	private static String widgetKey(int widgetId, String key) {
		// For example widgetKey(7, "SHOW_LABEL") gives "WIDGET.7.SHOW_LABEL".
		return "WIDGET." + widgetId + '.' + key;
	}

	/**
	 * ウィジェットが削除された時の preference 削除
	 */
	public static void removeWidgetPreferences(Context context, AppConfig components, int widgetId) {
		// The trailing dot keeps widget 1 from matching keys of widget 12.
		String prefix = "WIDGET." + widgetId + '.';
		SharedPreferences preferences = SettingsStore.getPreferences(context, components);
		SharedPreferences.Editor editor = preferences.edit();
		// Iterates the map returned by getAll while removals go to the editor, which applies them
		// only at commit.
		for (String tmpKey : preferences.getAll().keySet()) {
			if (tmpKey.startsWith(prefix)) {
				editor.remove(tmpKey);
			}
		}
		editor.commit();
	}

	/**
	 * ウィジェットが全削除された時の preference 削除
	 */
	public static void removeAllWidgetPreferences(Context context, AppConfig components) {
		SharedPreferences preferences = SettingsStore.getPreferences(context, components);
		SharedPreferences.Editor editor = preferences.edit();
		for (String tmpKey : preferences.getAll().keySet()) {
			if (tmpKey.startsWith("WIDGET.")) {
				editor.remove(tmpKey);
			}
		}
		editor.commit();
	}

	public static void saveBoolean(Context context, AppConfig components, int widgetId, String key, boolean value) {
		String widgetKey = widgetKey(widgetId, key);
		SharedPreferences preferences = SettingsStore.getPreferences(context, components);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(widgetKey, value);
		editor.commit();
	}

	public static boolean loadBoolean(Context context, AppConfig components, int widgetId, String key) {
		String widgetKey = widgetKey(widgetId, key);
		SharedPreferences preferences = SettingsStore.getPreferences(context, components);
		// A widget never configured reads as false.
		boolean value = preferences.getBoolean(widgetKey, false);
		return value;
	}
}
