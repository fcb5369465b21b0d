/*
 * Receives the configuration-change broadcasts the provider registers, and on each one asks the
 * service for its status and redraws all widgets through that provider.
 */
package net.calmerex.bettersleep.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Widget Provider 用の構成変更レシーバ
 */
final class ProviderReceiver extends BroadcastReceiver {
	final BetterSleepWidgetProvider provider;

	ProviderReceiver(BetterSleepWidgetProvider provider) {
		this.provider = provider;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		provider.reportServiceStatus(context);
		provider.updateAllWidgets(context);
	}
}
