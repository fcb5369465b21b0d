/*
 * TimedTask whose fire resets the owning QuietIconNotifier to icon level 0, ending a level-1
 * display.
 */
package net.calmerex.bettersleep.service;

import net.calmerex.util.TimedTask;

/**
 * QuietIconNotifier のアイコンをレベル 0 に戻す TimedTask
 */
final class QuietIconTask extends TimedTask {
	final QuietIconNotifier owner;

	QuietIconTask(QuietIconNotifier owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void fire() {
		owner.setLevel(0);
	}
}
