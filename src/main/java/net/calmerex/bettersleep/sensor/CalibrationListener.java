/*
 * Collects accelerometer readings for calibration and turns them into two noise thresholds. Events
 * are ignored until the Calibrator's calibrateUntil time passes; after that each reading is copied
 * into samples until 300 are held. The 300th reading unregisters the listener, computes the
 * vector-length threshold and the per-axis threshold, dismisses the Calibrator's progress dialog
 * and hands both values to onCalibrated. Every method that touches samples is synchronized on the
 * listener.
 */
package net.calmerex.bettersleep.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import net.calmerex.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

final class CalibrationListener implements SensorEventListener {
    final Calibrator owner;
    private int sampleCount;
    private int targetSamples;
    private ArrayList samples;
    /**
     * collecting turns false once enough samples are in, so events still queued after
     * unregistering are dropped; started records that the settle delay has passed.
     */
    private boolean collecting;
    private boolean started;

    public CalibrationListener(Calibrator calibrator) {
        owner = calibrator;
        targetSamples = 300;
        samples = new ArrayList();
        collecting = true;
        started = false;
    }

    /**
     * Takes each sample's vector length, averages the sorted middle half, keeps each length's
     * distance from that average if under 0.4, and returns the mean of the largest 3% of those
     * distances. With 300 samples the middle half is indices 75 to 224 (150 values); if 280
     * distances are kept, the top 8 are averaged.
     */
    private synchronized float computeVectorThreshold() {
        if (targetSamples > sampleCount)
            throw new IllegalStateException();
        ArrayList magnitudes = new ArrayList(sampleCount);

        float mag;
        for (Iterator itr = samples.iterator(); itr.hasNext();) {
            float vec[] = (float[]) itr.next();
            magnitudes.add(Float.valueOf((float) Math.sqrt(vec[0] * vec[0]
                    + vec[1] * vec[1] + vec[2] * vec[2])));
        }

        Collections.sort(magnitudes);
        int startIdx = (int) (magnitudes.size() * 0.25D);
        int endIdx = (int) (magnitudes.size() * 0.75D);
        double avg = 0.0D;
        for (int i = startIdx; i < endIdx; i++)
            avg += ((Float) magnitudes.get(i)).floatValue();

        avg /= endIdx - startIdx;
        ArrayList deviations = new ArrayList(sampleCount);
        Float val;
        for (Iterator itr1 = magnitudes.iterator(); itr1.hasNext();) {
            val = (Float) itr1.next();
            mag = Math.abs(val.floatValue() - (float) avg);
            // Distances of 0.4 or more are logged and excluded, so one jolt during calibration
            // does not raise the threshold.
            if (mag < 0.4F) {
                deviations.add(Float.valueOf(mag));
            } else {
                DebugLog.warn(Calibrator.TAG, "ERROR VEC_VALUE: " + mag);
            }
        }

        // Average of the largest 3% of deviations
        Collections.sort(deviations, new DescendingFloatComparator(this));
        int upperCount = (int) (deviations.size() * 0.03D);
        double sum = 0.0D;
        for (int i = 0; i < upperCount; i++)
            sum += ((Float) deviations.get(i)).floatValue();

        float res = (float) (sum / upperCount);
        DebugLog.debug(Calibrator.TAG, "VectorThreshold: " + res);
        return res;
    }

    /**
     * Averages each axis over all samples, then returns the largest single-axis distance from that
     * axis average that is under 0.23. Example: an axis average of 9.8 and a reading of 9.95 give
     * 0.15, which can become the threshold; a reading of 10.1 gives 0.3, which is logged and
     * skipped.
     */
    private synchronized float computeThreshold() {
        if (targetSamples > sampleCount)
            throw new IllegalStateException();
        double average[] = new double[((float[]) samples.get(0)).length];

        for (Iterator itr = samples.iterator(); itr.hasNext();) {
            float vec[] = (float[]) itr.next();
            for (int i = 0; i < vec.length; i++)
                average[i] += vec[i];
        }

        for (int i = 0; i < average.length; i++)
            average[i] /= samples.size();

        float threshold = 0.0F;
        for (Iterator itr1 = samples.iterator(); itr1.hasNext();) {
            float f[] = (float[]) itr1.next();
            for (int i = 0; i < f.length; i++) {
                float diff = Math.abs((float) ((double) f[i] - average[i]));
                if (diff < 0.23F)
                    threshold = Math.max(diff, threshold);
                else
                    DebugLog.warn(Calibrator.TAG, "ERROR VALUE: " + diff);
            }

        }

        DebugLog.debug(Calibrator.TAG, "Threshold: " + threshold);
        return threshold;
    }

    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public final synchronized void onSensorChanged(SensorEvent event) {
        if (!collecting)
            return;
        if (!started)
            if (owner.calibrateUntil > SystemClock.uptimeMillis())
                return;
            else
                started = true;
        sampleCount++;
        // The reading is copied because the framework may reuse the event's values array for later
        // events.
        float values[] = new float[event.values.length];
        System.arraycopy(event.values, 0, values, 0,
                values.length);
        samples.add(values);
        if (targetSamples <= sampleCount) {
            owner.sensorController.getSensorManager().unregisterListener(this);
            collecting = false;
            float vecThreshold = computeVectorThreshold();
            float threshold = computeThreshold();
            owner.progressDialog.dismiss();
            owner.onCalibrated(vecThreshold, threshold);
        }
    }
}
