/*
 * Runs queued actions 4000 ms after they are scheduled, on the thread executing the inherited
 * TimedTask loop. schedule adds a task, re-sorts the list by due time and sets the loop's deadline
 * to the head's due time; fire runs every task already due, in order, then re-arms the deadline
 * and calls the idle callback. Example: scheduling at time 1000 sets the deadline to 5000.
 */
package net.calmerex.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class Scheduler extends TimedTask {
    private List tasks;
    private Runnable idleCallback;

    public Scheduler() {
        tasks = Collections.synchronizedList(new LinkedList());
    }

    private synchronized void reset() {
        tasks.clear();
        runIdleCallback();
    }

    private synchronized void runIdleCallback() {
        if (idleCallback != null)
            idleCallback.run();
    }

    private void updateDeadline() {
        if (tasks.size() > 0)
            setDeadline(((ScheduledTask) tasks.get(0)).dueTime);
        else
            setDeadline(Long.MAX_VALUE);
    }

    public final synchronized void fire() {
        do {
            if (tasks.size() <= 0)
                break;
            ScheduledTask sched = (ScheduledTask) tasks.get(0);
            if (sched.dueTime > System.currentTimeMillis())
                break;
            // Removed before running, so an action that schedules or removes tasks sees the list
            // without itself.
            tasks.remove(0);
            sched.action.run();
        } while (true);
        updateDeadline();
        runIdleCallback();
    }

    public final synchronized void schedule(Runnable action) {
        ScheduledTask sched = new ScheduledTask(this, action);
        tasks.add(sched);
        Collections.sort(tasks, new TaskOrder(this));
        updateDeadline();
    }

    /**
     * Ends the loop, then drops all pending tasks without running them and calls the idle
     * callback.
     */
    public final synchronized void stop() {
        super.stop();
        reset();
    }

    public final synchronized void remove(Runnable action) {
        ScheduledTask sched;
        for (Iterator itr = tasks.iterator(); itr.hasNext();) {
            sched = (ScheduledTask) itr.next();
            if (sched.action.equals(action))
                itr.remove();
        }

        updateDeadline();
    }

    public final synchronized void setIdleCallback(Runnable idleCallback) {
        this.idleCallback = idleCallback;
    }
}
