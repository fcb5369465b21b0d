/*
 * Wraps one full wake lock that also keeps the screen on a while after release; acquire and
 * release check isHeld first, so repeated calls change nothing.
 */
package net.calmerex.bettersleep.sensor;

import android.content.Context;
import android.os.PowerManager;

public final class WakeLockController {
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    public WakeLockController(Context context) {
        powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BetterSleep");
        // Not reference counted, so one release frees the lock however many acquires preceded it.
        wakeLock.setReferenceCounted(false);
    }

    public final synchronized void acquire() {
        if (!wakeLock.isHeld())
            wakeLock.acquire(0L);
    }

    public final synchronized void release() {
        if (wakeLock.isHeld())
            wakeLock.release();
    }
}
