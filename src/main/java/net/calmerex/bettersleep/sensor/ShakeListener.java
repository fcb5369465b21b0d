/*
 * Sensor listener that SensorController can also stop, unregistering shake detection.
 */
package net.calmerex.bettersleep.sensor;

import android.hardware.SensorEventListener;

interface ShakeListener extends SensorEventListener {
    void stop();
}
