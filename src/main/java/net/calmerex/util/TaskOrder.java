/*
 * Comparator Scheduler uses to keep its queue sorted; since Collections.sort is stable, tasks with
 * equal due times keep their insertion order.
 */
package net.calmerex.util;

import java.util.Comparator;

final class TaskOrder implements Comparator {
    final Scheduler scheduler;

    TaskOrder(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Orders tasks by due time, earliest first.
     */
    public final int compare(Object o1, Object o2) {
        ScheduledTask t1 = (ScheduledTask) o1;
        ScheduledTask t2 = (ScheduledTask) o2;
        return Long.compare(t1.dueTime, t2.dueTime);
    }
}
