/*
 * Points the shared widget configuration screen at the free edition's single config instance
 * through getComponents.
 */
package net.calmerex.bettersleep.free.widget;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.free.FreeAppConfig;

public class BetterSleepWidgetConfigure extends
		net.calmerex.bettersleep.widget.BetterSleepWidgetConfigure 
{
	 @Override
	public final AppConfig getComponents()
	{
		 return FreeAppConfig.getInstance();
	}
}
