package net.calmerex.bettersleep.free.widget;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.free.FreeAppConfig;

/**
 * Binds the shared widget provider to this edition's config; returned by getWidgetProviderClass.
 */
public class BetterSleepWidgetProvider extends
		net.calmerex.bettersleep.widget.BetterSleepWidgetProvider 
{
	 @Override
	public final AppConfig getComponents()
	{
		 return FreeAppConfig.getInstance();
	}
}
