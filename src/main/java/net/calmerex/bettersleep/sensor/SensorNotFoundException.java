/*
 * Checked exception raised when a required sensor is not on the device.
 */
package net.calmerex.bettersleep.sensor;

public final class SensorNotFoundException extends Exception {
    public SensorNotFoundException() {
    }

    public SensorNotFoundException(String msg) {
        super(msg);
    }
}
