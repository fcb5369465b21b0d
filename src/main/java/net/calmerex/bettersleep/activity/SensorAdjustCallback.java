/*
 * Receives the result of a calibration started by AdjustOkClickListener. The Calibrator base does
 * the measuring, then onCalibrated stores both thresholds in freshly loaded settings and saves
 * them. It enables the service check box if the settings now count as valid, and releases the
 * activity's wake lock.
 */
package net.calmerex.bettersleep.activity;

import android.content.Context;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.IdRes;
import net.calmerex.bettersleep.SettingsStore;
import net.calmerex.bettersleep.sensor.Calibrator;
import net.calmerex.bettersleep.sensor.SensorNotFoundException;

final class SensorAdjustCallback extends Calibrator {
    final AdjustOkClickListener owner;

    SensorAdjustCallback(AdjustOkClickListener owner, Context context, AppConfig config) throws SensorNotFoundException {
        super(context, config);
        this.owner = owner;
    }

    @Override
    public final void onCalibrated(float vectorThreshold, float threshold) {
        owner.activity.settings = SettingsStore.load(owner.activity, owner.activity.getServiceConfig());
        owner.activity.settings.setVectorThreshold(vectorThreshold);
        owner.activity.settings.setThreshold(threshold);
        owner.activity.settings.save(owner.activity);

        // The box is only ever enabled here; if the check fails, the box keeps its current state.
        if (owner.activity.settings.updateEnableValue())
            owner.activity.findViewById(IdRes.serviceCheck)
                    .setEnabled(true);

        // Releases the lock taken in AdjustOkClickListener.
        owner.activity.wakeLock.release();
    }
}
