/*
 * Pairs a Runnable with a due time fixed at creation, 4000 ms after the current wall-clock time.
 */
package net.calmerex.util;

final class ScheduledTask {
    final Scheduler scheduler;
    Runnable action;
    long dueTime;

    public ScheduledTask(Scheduler scheduler, Runnable action) {
        this.scheduler = scheduler;
        this.action = action;
        dueTime = 4000 + System.currentTimeMillis();
    }
}
