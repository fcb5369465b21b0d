/*
 * Starts sensor calibration once the user confirms the adjust dialog. It first stores a dim-screen
 * wake lock on the activity so the screen stays on while SensorAdjustCallback measures. On success
 * that callback releases the lock; when no sensor is found, the lock is released here instead.
 */
package net.calmerex.bettersleep.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;

import net.calmerex.bettersleep.StringIds;
import net.calmerex.bettersleep.sensor.SensorNotFoundException;

final class AdjustOkClickListener implements DialogInterface.OnClickListener {
    final BetterSleepActivityBase activity;

    AdjustOkClickListener(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            PowerManager powerMgr = (PowerManager) activity
                    .getSystemService(Context.POWER_SERVICE);
            activity.wakeLock = powerMgr.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "BetterSleep_FOR_ADJUSTSENSOR");
            // Without reference counting, the single release in SensorAdjustCallback or in the
            // catch below frees the lock however many times it was acquired.
            activity.wakeLock.setReferenceCounted(false);
            activity.wakeLock.acquire();
            new SensorAdjustCallback(this, activity, activity.getServiceConfig()).start();
        } catch (SensorNotFoundException e) {
            // The lock was already acquired when the constructor threw, so it must be released
            // here or the screen would stay on.
            activity.wakeLock.release();
            new AlertDialog.Builder(activity)
                    .setTitle(StringIds.sensorNotFoundTitle)
                    .setMessage(StringIds.sensorNotFoundMessage)
                    .setCancelable(true)
                    .create().show();
        }
    }
}
