/*
 * Deadline loop meant to run on its own thread: run waits on the object's monitor until the
 * deadline passes, resets it to Long.MAX_VALUE and calls fire, repeating until stop. Each setter
 * calls notifyAll so a waiting loop recomputes its wait at once; an interrupt ends the loop
 * silently.
 */
package net.calmerex.util;

public abstract class TimedTask implements Runnable {
    private boolean stopped;
    private long deadline = Long.MAX_VALUE;

    public abstract void fire();

    public final synchronized void scheduleIn(long delay) {
        deadline = System.currentTimeMillis() + delay;
        notifyAll();
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    public final synchronized void setDeadline(long time) {
        deadline = time;
        notifyAll();
    }

    public final synchronized void cancel() {
        deadline = Long.MAX_VALUE;
        notifyAll();
    }

    public synchronized void run() {
        try {
            while (!stopped) {
                // Sleep until the deadline has passed or the task is stopped
                while (!stopped) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0)
                        break;
                    wait(remaining);
                }
                if (!stopped) {
                    // Reset before fire so a deadline that fire sets is kept rather than
                    // overwritten.
                    deadline = Long.MAX_VALUE;
                    fire();
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
