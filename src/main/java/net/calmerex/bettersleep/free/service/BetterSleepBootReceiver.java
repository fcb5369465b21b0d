package net.calmerex.bettersleep.free.service;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.free.FreeAppConfig;
import net.calmerex.bettersleep.service.BetterSleepBootReceiverBase;

/**
 * Binds the shared boot receiver to this edition's config; returned by getBootReceiverClass.
 */
public class BetterSleepBootReceiver extends BetterSleepBootReceiverBase {

	@Override
	public final AppConfig getConfig() {
		return FreeAppConfig.getInstance();
	}

}
