/*
 * Handles the configure button: saves the label checkbox for this widget and draws the widget
 * once. It then returns RESULT_OK with the widget id and closes the activity.
 */
package net.calmerex.bettersleep.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import net.calmerex.bettersleep.IdRes;

final class ConfigureClickListener implements View.OnClickListener {
	final BetterSleepWidgetConfigure configure;

	ConfigureClickListener(BetterSleepWidgetConfigure configure) {
		this.configure = configure;
	}

	@Override
	public final void onClick(View v) {
		CheckBox showLabelCheckBox = (CheckBox) configure.findViewById(IdRes.showLabelCheckBox);
		BetterSleepWidgetConfigure.saveBoolean(configure, configure.getComponents(), configure.widgetId, "SHOW_LABEL", showLabelCheckBox.isChecked());
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(configure);
        // Draws with the flag just saved, so the chosen layout shows without waiting for an update
        // broadcast.
        BetterSleepWidgetProvider.updateWidget(configure, configure.getComponents(), widgetManager, configure.widgetId);
        Intent intent = new Intent();
        // The result carries the same widget id the activity received, which the host expects with
        // RESULT_OK.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, configure.widgetId);
        configure.setResult(Activity.RESULT_OK, intent);
        configure.finish();
	}
}
