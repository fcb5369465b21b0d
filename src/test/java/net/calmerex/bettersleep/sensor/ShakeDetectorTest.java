/*
 * Checks that the shake controller records a trigger only once the change in its smoothed
 * accelerometer reading passes the threshold, and then ignores even large swings for half a
 * second. Readings go in through Device.reading with event times measured from t0. The
 * controller's last trigger time is the only result read back, and it stays zero until the first
 * trigger.
 */
package net.calmerex.bettersleep.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.hardware.Sensor;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.calmerex.bettersleep.Device;
import net.calmerex.bettersleep.free.FreeAppConfig;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
    private long t0;

    /**
     * Turns milliseconds after t0 into nanoseconds, so event times stay in step with the clock
     * that SystemClock.sleep moves on.
     */
    private void reading(long ms, float z) {
        Device.reading(Sensor.TYPE_ACCELEROMETER, t0 + ms * 1000000L, 0, 0, z);
    }

    @Test
    public void wakesPastTheThresholdThenIgnoresShakesForHalfASecond() throws Exception {
        Device.phone(false);
        SensorController controller = new SensorController(Device.app(), FreeAppConfig.getInstance());
        // Threshold (1 + 0 + 0.4) * 1 = 1.4 on the change of the smoothed reading.
        controller.start(1f, 0f, false);
        t0 = SystemClock.uptimeMillis() * 1000000L;
        for (int ms = 1; ms <= 5; ms++)
            reading(ms, 0f);
        reading(6, 1.9f); // smoothed change 1.31
        assertEquals(0, controller.getLastTriggerNanos());
        for (int ms = 7; ms <= 11; ms++)
            reading(ms, 0f);
        reading(12, 2.2f); // smoothed change 1.51
        long first = controller.getLastTriggerNanos();
        assertNotEquals(0, first);

        // At 100 ms the window is still open, so a swing to -20 leaves the trigger time unchanged.
        SystemClock.sleep(100);
        reading(100, -20f);
        assertEquals(first, controller.getLastTriggerNanos());
        // At 600 ms the half second has passed, so the next large swing records a new trigger.
        SystemClock.sleep(500);
        reading(600, 20f);
        assertNotEquals(first, controller.getLastTriggerNanos());
        controller.stop(true);
    }
}
