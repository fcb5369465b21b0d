/*
 * Binds the shared service to the free config, which supplies its action prefix, preferences and
 * component classes.
 */
package net.calmerex.bettersleep.free.service;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.free.FreeAppConfig;
import net.calmerex.bettersleep.service.BetterSleepServiceBase;

public class BetterSleepService extends BetterSleepServiceBase 
{

	@Override
	public final AppConfig getConfig() {
		return FreeAppConfig.getInstance();
	}

}
