/*
 * Checks that Scheduler, running on its own thread, runs each action once it is due and in order,
 * calls the idle callback after each run, and never runs a removed action. It also checks that
 * TaskOrder orders two tasks due a month apart correctly in both directions.
 */
package net.calmerex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SchedulerTest {
    @Test
    public void runsDueActionsInOrderAndRearmsForTheRest() throws Exception {
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        Scheduler scheduler = new Scheduler();
        scheduler.setIdleCallback(() -> ran.add("idle"));
        Thread thread = new Thread(scheduler);
        thread.start();
        scheduler.schedule(() -> ran.add("a"));
        Thread.sleep(2000);
        scheduler.schedule(() -> ran.add("c"));
        Runnable removed = () -> ran.add("removed");
        scheduler.schedule(removed);
        scheduler.remove(removed);

        // Each action is due 4 s after it was scheduled.
        Thread.sleep(1000);
        assertEquals(List.of(), ran);
        // Trace: a is scheduled at 0 s, so it is due at 4 s; c and removed are scheduled at 2 s,
        // so they are due at 6 s. At 3 s nothing has run; at 5 s a has run, then idle; at 7 s c
        // has run, then idle again.
        Thread.sleep(2000);
        assertEquals(List.of("a", "idle"), ran);
        Thread.sleep(2000);
        assertEquals(List.of("a", "idle", "c", "idle"), ran);
        scheduler.stop();
        thread.join(1000);
    }

    @Test
    public void ordersTasksDueFarApart() {
        Scheduler scheduler = new Scheduler();
        ScheduledTask soon = new ScheduledTask(scheduler, () -> { });
        ScheduledTask later = new ScheduledTask(scheduler, () -> { });
        // Thirty days is 2,592,000,000 ms, more than Integer.MAX_VALUE, so the check holds only if
        // the comparison keeps the full long difference.
        later.dueTime = soon.dueTime + 30L * 24 * 3600 * 1000;
        assertTrue(new TaskOrder(scheduler).compare(soon, later) < 0);
        assertTrue(new TaskOrder(scheduler).compare(later, soon) > 0);
    }
}
