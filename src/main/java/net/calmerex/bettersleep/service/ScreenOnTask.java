/*
 * Timer started by startSensor; when it fires it switches the proximity sensor off and stops
 * itself.
 */
package net.calmerex.bettersleep.service;

import net.calmerex.util.TimedTask;

final class ScreenOnTask extends TimedTask {
	final BetterSleepServiceBase service;

	ScreenOnTask(BetterSleepServiceBase service) {
		this.service = service;
	}

	@Override
	public final void fire() {
		service.sensorController.disableProximity();
		stop();
	}
}
