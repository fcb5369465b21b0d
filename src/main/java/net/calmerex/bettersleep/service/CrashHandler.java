/*
 * Default handler for every thread: calls toggleService(false) on the sensor controller and
 * enables the keyguard, then passes the exception to the earlier handler.
 */
package net.calmerex.bettersleep.service;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
	final BetterSleepServiceBase service;

	CrashHandler(BetterSleepServiceBase service) {
		this.service = service;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable exception) {
		service.sensorController.toggleService(false);
		service.lockController.enableKeyguard();
		BetterSleepServiceBase.defaultExceptionHandler.uncaughtException(thread, exception);
	}

}
