/*
 * Runs a one-off accelerometer calibration behind a non-cancelable spinner dialog. The constructor
 * builds a SensorController and fails with SensorNotFoundException when there is no accelerometer.
 * start records a time 1500 ms of uptime ahead, shows the dialog, then registers a
 * CalibrationListener at game rate; the listener ignores readings until that time, dismisses the
 * dialog and calls the subclass's onCalibrated with the results.
 */
package net.calmerex.bettersleep.sensor;

import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.SystemClock;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.StringIds;

public abstract class Calibrator {
    static String TAG = "BetterSleep";
    ProgressDialog progressDialog;
    SensorController sensorController;
    long calibrateUntil;
    private Context context;

    public abstract void onCalibrated(float vectorThreshold, float threshold);

    public Calibrator(Context context, AppConfig config) throws SensorNotFoundException {
        this.context = context;
        sensorController = new SensorController(context, config);
    }

    public final void start() {
        calibrateUntil = SystemClock.uptimeMillis() + 1500;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(StringIds.calibrating);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        sensorController.getSensorManager().registerListener(
                new CalibrationListener(this),
                sensorController.getAccelerometer(), SensorManager.SENSOR_DELAY_GAME);
    }
}
