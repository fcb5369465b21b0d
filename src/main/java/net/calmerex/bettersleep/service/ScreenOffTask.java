/*
 * As the job queue's idle callback, releases the still-held CPU wake lock and stops the queue,
 * which ends its thread.
 */
package net.calmerex.bettersleep.service;

final class ScreenOffTask implements Runnable {
	final ScreenReceiver receiver;

	ScreenOffTask(ScreenReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		synchronized (receiver.service) {
			if (receiver.keyguardWakeLock.isHeld()) {
				receiver.keyguardWakeLock.release();
				receiver.jobQueue.stop();
			}
		}
	}
}
