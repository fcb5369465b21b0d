/*
 * Checks that updateEnableValue on freshly loaded settings follows both stored thresholds: a pair
 * of positive values enables, while a negative, zero or NaN threshold disables.
 */
package net.calmerex.bettersleep;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.calmerex.bettersleep.free.FreeAppConfig;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    /**
     * Writes both floats with commit before the load so the load sees them, then returns the
     * result of updateEnableValue.
     */
    private static boolean enabled(float threshold, float vectorThreshold) {
        SettingsStore.getPreferences(Device.app(), FreeAppConfig.getInstance()).edit()
                .putFloat("threshold", threshold).putFloat("vectorThreshold", vectorThreshold).commit();
        return SettingsStore.load(Device.app(), FreeAppConfig.getInstance()).updateEnableValue();
    }

    @Test
    public void enabledOnlyWhenBothThresholdsAreAboveZero() {
        assertEquals(true, enabled(0.1f, 0.5f));
        assertEquals(false, enabled(0.1f, -1f));
        assertEquals(false, enabled(0f, 0.5f));
        // NaN fails every ordered comparison in Java.
        assertEquals(false, enabled(Float.NaN, 0.5f));
    }
}
