package net.calmerex.bettersleep.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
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
		Context context = configure;
		CheckBox showLabelCheckBox = (CheckBox) configure.findViewById(IdRes.showLabelCheckBox);
		BetterSleepWidgetConfigure.saveBoolean(configure, configure.getComponents(), configure.widgetId, "SHOW_LABEL", showLabelCheckBox.isChecked());
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        BetterSleepWidgetProvider.updateWidget(context, configure.getComponents(), widgetManager, configure.widgetId);
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, configure.widgetId);
        configure.setResult(Activity.RESULT_OK, intent);
        configure.finish();
	}
}
