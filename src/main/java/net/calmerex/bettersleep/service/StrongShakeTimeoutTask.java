/*
 * Queued each time a shake window opens; when run it stops and clears the shake detector under the
 * service's monitor, doing nothing if one is already cleared.
 */
package net.calmerex.bettersleep.service;

import net.calmerex.util.DebugLog;

final class StrongShakeTimeoutTask implements Runnable {
	final ScreenReceiver receiver;

	StrongShakeTimeoutTask(ScreenReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		synchronized (receiver.service) {
			if (receiver.shakeDetector != null) {
				receiver.shakeDetector.stopListening();
				receiver.shakeDetector = null;
				DebugLog.debug("BetterSleep", "STOP wakeByStrongShake");
			}
		}
	}
}
