/*
 * Serves as the base settings screen. onCreate loads stored settings, fills each control from them
 * and attaches one listener per control; each listener reloads the settings, changes one value,
 * saves them and may ask a running service to reload. Subclasses supply the AppConfig that names
 * the service class and the preferences prefix used in every intent action. The service reports
 * its state by broadcast to ServiceStatusReceiver, which sets serviceRunning and the service check
 * box, and onResume asks it to report. The wakeLock field is shared with the calibration
 * listeners.
 */
package net.calmerex.bettersleep.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.IdRes;
import net.calmerex.bettersleep.LayoutIds;
import net.calmerex.bettersleep.SettingsStore;
import net.calmerex.bettersleep.StringIds;
import net.calmerex.bettersleep.sensor.SensorController;
import net.calmerex.bettersleep.sensor.SensorNotFoundException;
import net.calmerex.util.DebugLog;
import net.calmerex.util.PlatformFlags;

public abstract class BetterSleepActivityBase extends Activity {
    static final float[] sensitivityLevels = new float[11];

    static {
        // Builds 11 levels from -1.0 to 1.0 in steps of 0.2, rounding by adding 0.05 away from
        // zero and truncating. For example, step 3 gives v near -0.4, (-0.45)*10 = -4.5, truncated
        // to -4, so -0.4. The result is ascending, as the binarySearch in onCreate needs.
        double v = -1.0d;
        for (int i = 0; i < sensitivityLevels.length; i++) {
            // 小数点1桁まで丸めこみする
            sensitivityLevels[i] = ((int) (((v >= 0 ? 0.05d : -0.05d) + v) * 10)) / 10.0f;
            v += 0.2d;
        }
    }

    /**
     * Set only on Froyo and later, at the end of onCreate; ServiceToggleListener reads it only
     * under the same flag.
     */
    DevicePolicyManager devicePolicy;
    /**
     * Each listener reloads this from storage before changing and saving a value, so every edit
     * starts from the stored state.
     */
    SettingsStore settings;
    AppConfig serviceConfig;
    /**
     * Set by ServiceStatusReceiver from service broadcasts; reloadService sends nothing while this
     * is false.
     */
    boolean serviceRunning;
    /**
     * True while ServiceStatusReceiver changes the service check box, so ServiceToggleListener
     * treats that change as a status update and sends no command.
     */
    boolean updating;
    /**
     * Held during calibration; it is acquired in AdjustOkClickListener and released by
     * SensorAdjustCallback or when no sensor is found.
     */
    PowerManager.WakeLock wakeLock;

    private ServiceStatusReceiver receiver;

    /**
     * Synchronized on the activity, like ServiceStatusReceiver and ServiceToggleListener, so
     * serviceRunning is read under the same lock that writes it.
     */
    final synchronized void reloadService() {
        if (serviceRunning) {
            Intent intent = new Intent(this, getServiceConfig().getServiceClass());
            intent.setAction(getServiceConfig().getPreferencesName() + ".action.RELOAD_SERVICE");
            this.startService(intent);
        }
    }

    /*
     * 各Activityの設定情報を返す
     */
    public abstract AppConfig getServiceConfig();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.init(this);
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.main);

        serviceConfig = getServiceConfig();
        settings = SettingsStore.load(this, getServiceConfig());
        // バージョンコード8以下の設定ではしきい値を初期化する
        if (settings.getVersionCode() <= 8) {
            settings.setThreshold(-1f);
            settings.setVectorThreshold(-1f);
        }
        // Stores the installed version code, so the threshold reset above happens only while the
        // stored code is still 8 or lower.
        try {
            settings.setVersionCode(getPackageManager().getPackageInfo(
                    "net.calmerex.bettersleep", 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is treated as impossible and aborts onCreate.
            throw new IllegalStateException(e);
        }
        // Saved before any listener is attached, so each listener's fresh load sees the reset
        // thresholds and the new version code.
        settings.save(this);

        final CheckBox serviceCheck = (CheckBox) this.findViewById(IdRes.serviceCheck);
        serviceCheck.setOnCheckedChangeListener(new ServiceToggleListener(this));

        // The service box stays disabled while updateEnableValue returns false; onResume and
        // SensorAdjustCallback enable it again once it returns true.
        if (!settings.updateEnableValue())
            serviceCheck.setEnabled(false);

        this.findViewById(IdRes.adjustButton).setOnClickListener(new AdjustButtonClickListener(this));

        Spinner spinner = (Spinner) this.findViewById(IdRes.sensitivitySpinner);
        // The stored sensitivity must equal one of the levels exactly for its index to be found.
        spinner.setSelection(Arrays.binarySearch(sensitivityLevels, settings.getSensitivity()));
        spinner.setOnItemSelectedListener(new SensitivitySpinnerListener(this));

        CheckBox proximity = (CheckBox) this.findViewById(IdRes.useProximityCheck);
        // Each check box is set from settings before its listener is attached, so filling the form
        // neither saves settings nor reloads the service.
        proximity.setChecked(settings.isUseProximitySensor());
        // This follows the proximity box set just above; UseProximityToggleListener keeps the two
        // in step afterwards.
        this.findViewById(IdRes.onlyAfterPSensorCheck).setEnabled(proximity.isChecked());
        proximity.setOnCheckedChangeListener(new UseProximityToggleListener(this));

        CheckBox afterPSensorCheck = (CheckBox) this.findViewById(IdRes.onlyAfterPSensorCheck);
        afterPSensorCheck.setChecked(settings.isOnlyAfterPSensor());
        afterPSensorCheck.setOnCheckedChangeListener(new OnlyAfterProximityToggleListener(this));

        CheckBox notify = (CheckBox) this.findViewById(IdRes.notifyCheck);
        notify.setChecked(settings.isNotify());
        notify.setOnCheckedChangeListener(new NotificationToggleListener(this));

        CheckBox timer = (CheckBox) this.findViewById(IdRes.delayKeyguardCheck);
        timer.setChecked(settings.isDelayKeyguard());
        timer.setOnCheckedChangeListener(new DelayKeyguardToggleListener(this));

        EditText text = (EditText) this.findViewById(IdRes.delayTimeText);
        // The delay is stored in milliseconds and shown in whole seconds: 30000 shows as 30, and
        // any remainder is dropped.
        text.setText(String.valueOf(settings.getKeyguardDelayTime() / 1000));
        text.addTextChangedListener(new DelayTimeTextWatcher(this));
        // The delay text is editable only while the delay option is off, matching
        // DelayKeyguardToggleListener.
        if (timer.isChecked())
            text.setEnabled(false);

        CheckBox vibrate = (CheckBox) this.findViewById(IdRes.vibrateCheck);
        vibrate.setChecked(settings.isVibrate());
        vibrate.setOnCheckedChangeListener(new VibrateToggleListener(this));

        CheckBox screenOn = (CheckBox) this.findViewById(IdRes.screenOnByShakeCheck);
        screenOn.setChecked(settings.isScreenOnByShake());
        screenOn.setOnCheckedChangeListener(new ScreenOnByShakeToggleListener(this));

        CheckBox screenOff = (CheckBox) this.findViewById(IdRes.ignoreShakeCheck);
        screenOff.setChecked(settings.isIgnoreShakeAtTurnOff());
        screenOff.setOnCheckedChangeListener(new IgnoreShakeToggleListener(this));
        // The ignore box is usable only with shake-to-turn-on enabled;
        // ScreenOnByShakeToggleListener keeps this in step.
        screenOff.setEnabled(settings.isScreenOnByShake());

        this.findViewById(IdRes.infoButton)
                .setOnClickListener(new InfoClickListener(this));

        // A SensorNotFoundException anywhere in this block leaves the sensor text unset and locks
        // the service box off.
        try {
            SensorController controller = new SensorController(this, getServiceConfig());
            float accValue = controller.getAccelerometerPower();
            String msg;
            if (controller.hasProximitySensor()) {
                float pValue = controller.getProximityPower();
                msg = getString(StringIds.sensorInfo, accValue, pValue);
            } else {
                // Listeners are already attached, so if either box was checked, unchecking it here
                // also saves false through its listener.
                proximity.setChecked(false);
                proximity.setEnabled(false);
                afterPSensorCheck.setChecked(false);
                afterPSensorCheck.setEnabled(false);
                msg = getString(StringIds.sensorInfoNoProximity, accValue);
            }
            ((TextView) this.findViewById(IdRes.sensorInfoText)).setText(msg);
        } catch (SensorNotFoundException e) {
            serviceCheck.setChecked(false);
            serviceCheck.setEnabled(false);
        }

        // Keeps the keyboard hidden when the screen opens, even though the delay field can take
        // focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The receiver listens for three actions built from the same preferences prefix as the
        // service commands; it is unregistered in onDestroy.
        receiver = new ServiceStatusReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(getServiceConfig().getPreferencesName() + ".action.SERVICE_START");
        filter.addAction(getServiceConfig().getPreferencesName() + ".action.SERVICE_STOP");
        filter.addAction(getServiceConfig().getPreferencesName() + ".action.SERVICE_DESTROY");
        this.registerReceiver(receiver, filter);

        if (PlatformFlags.hasFroyo) {
            devicePolicy = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
    }

    @Override
    protected void onDestroy() {
        this.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 起動時にサービスの状態を確認してレシーバーで受け取る
        Intent intent = new Intent(this, getServiceConfig().getServiceClass());
        intent.setAction(getServiceConfig().getPreferencesName() + ".action.REPORT_SERVICE_STATUS");
        this.startService(intent);
        // Reloaded so the service box's enabled state matches the stored settings each time the
        // activity returns to the foreground.
        settings = SettingsStore.load(this, getServiceConfig());
        this.findViewById(IdRes.serviceCheck).setEnabled(settings.updateEnableValue());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 設定が有効でなければ調整ボタンを押す
        if (!settings.updateEnableValue())
            this.findViewById(IdRes.adjustButton).performClick();
    }
}
