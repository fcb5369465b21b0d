/*
 * Loads persisted app settings from the private SharedPreferences file named by AppConfig into
 * plain fields, lets callers read and change them in memory, and writes them back in one commit.
 * Instances come only from load, which fills every field from its key or a default, so an absent
 * file yields the defaults. Setter changes stay in memory until save is called. enableValue is
 * recomputed only by updateEnableValue, so it follows the thresholds only when that runs before
 * save.
 */
package net.calmerex.bettersleep;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingsStore {
    private boolean autoStart;
    private boolean enableValue;
    private boolean enableService;
    /**
     * Calibration results; load defaults both to -1, which updateEnableValue treats as not
     * calibrated because only values above zero count.
     */
    private float vectorThreshold;
    private float threshold;
    private float sensitivity;
    private boolean onlyAfterPSensor;
    private boolean useProximitySensor;
    private boolean notify;
    private boolean delayKeyguard;
    private long keyguardDelayTime;
    private boolean vibrate;
    private boolean screenOnByShake;
    private boolean ignoreShakeAtTurnOff;
    private boolean lazy;
    /**
     * Supplies the preferences file name for both load and save, so reads and writes hit the same
     * file.
     */
    private AppConfig config;
    private int versionCode;

    /**
     * Private so instances are made only through load, which then overwrites each setting from
     * storage.
     */
    private SettingsStore(AppConfig config) {
        lazy = false;
        this.config = config;
    }

    public static SettingsStore load(Context context, AppConfig config) {
        SettingsStore settings = new SettingsStore(config);
        SharedPreferences preferences = getPreferences(context, config);
        settings.autoStart = preferences.getBoolean("autoStart", false);
        settings.enableValue = preferences.getBoolean("enableValue", false);
        settings.enableService = preferences.getBoolean("enableService", false);
        settings.vectorThreshold = preferences.getFloat("vectorThreshold", -1.0F);
        settings.threshold = preferences.getFloat("threshold", -1.0F);
        settings.sensitivity = preferences.getFloat("sensitivity", 0.0F);
        // The stored lazy value is not read: lazy is always false after load and is saved as
        // false.
        settings.lazy = false;
        settings.useProximitySensor = preferences.getBoolean("useProximitySensor", true);
        settings.onlyAfterPSensor = preferences.getBoolean("onlyAfterPSensor", true);
        settings.notify = preferences.getBoolean("notify", true);
        settings.delayKeyguard = preferences.getBoolean("delayKeyguard", false);
        settings.keyguardDelayTime = preferences.getLong("keyguardDelayTime", 10000L);
        settings.vibrate = preferences.getBoolean("vibrate", false);
        settings.screenOnByShake = preferences.getBoolean("screenOnByShake", false);
        settings.ignoreShakeAtTurnOff = preferences.getBoolean("ignoreShakeAtTurnOff", true);
        // versionCode defaults to 1 when nothing was stored under its key.
        settings.versionCode = preferences.getInt("versionCode", 1);
        return settings;
    }

    /**
     * MODE_PRIVATE limits the file to this app; load and save both go through here, so they share
     * one file.
     */
    public static SharedPreferences getPreferences(Context context, AppConfig config) {
        return context.getSharedPreferences(config.getPreferencesName(), Context.MODE_PRIVATE);
    }

    /**
     * Setters change only the in-memory copy; nothing is persisted or revalidated until save or
     * updateEnableValue runs.
     */
    public final void setVectorThreshold(float threshold) {
        vectorThreshold = threshold;
    }

    public final void setVersionCode(int code) {
        versionCode = code;
    }

    public final void setKeyguardDelayTime(long time) {
        keyguardDelayTime = time;
    }

    public final void setUseProximitySensor(boolean flag) {
        useProximitySensor = flag;
    }

    /**
     * Sets and returns enableValue: true only when both thresholds are strictly positive. Example:
     * threshold 0.05 and vectorThreshold 0.12 give true; the -1 defaults, or either at 0, give
     * false.
     */
    public final boolean updateEnableValue() {
        if (threshold > 0.0F && vectorThreshold > 0.0F) {
            return this.enableValue = true;
        } else {
            return this.enableValue = false;
        }
    }

    public final boolean save(Context context) {
        SharedPreferences preferences = getPreferences(context, config);
        android.content.SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("enableValue", enableValue);
        editor.putBoolean("enableService", enableService);
        editor.putFloat("vectorThreshold", vectorThreshold);
        editor.putFloat("threshold", threshold);
        editor.putFloat("sensitivity", sensitivity);
        editor.putBoolean("lazy", false);
        editor.putBoolean("useProximitySensor", useProximitySensor);
        editor.putBoolean("onlyAfterPSensor", onlyAfterPSensor);
        editor.putBoolean("notify", notify);
        editor.putBoolean("delayKeyguard", delayKeyguard);
        editor.putLong("keyguardDelayTime", keyguardDelayTime);
        editor.putBoolean("vibrate", vibrate);
        editor.putBoolean("screenOnByShake", screenOnByShake);
        editor.putBoolean("ignoreShakeAtTurnOff", ignoreShakeAtTurnOff);
        editor.putInt("versionCode", versionCode);
        // commit writes synchronously and returns false if the write failed, so callers can tell
        // whether the settings persisted.
        return editor.commit();
    }

    public final void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public final void setOnlyAfterPSensor(boolean flag) {
        onlyAfterPSensor = flag;
    }

    public final boolean isAutoStart() {
        return autoStart;
    }

    public final float getVectorThreshold() {
        return vectorThreshold;
    }

    public final void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    public final void setNotify(boolean flag) {
        notify = flag;
    }

    public final float getSensitivity() {
        return sensitivity;
    }

    public final void setDelayKeyguard(boolean flag) {
        delayKeyguard = flag;
    }

    public final void setVibrate(boolean flag) {
        vibrate = flag;
    }

    public final boolean isUseProximitySensor() {
        return useProximitySensor;
    }

    public final void setScreenOnByShake(boolean flag) {
        screenOnByShake = flag;
    }

    public final boolean isOnlyAfterPSensor() {
        return onlyAfterPSensor;
    }

    public final void setIgnoreShakeAtTurnOff(boolean flag) {
        ignoreShakeAtTurnOff = flag;
    }

    public final boolean isNotify() {
        return notify;
    }

    public final boolean isDelayKeyguard() {
        return delayKeyguard;
    }

    public final long getKeyguardDelayTime() {
        return keyguardDelayTime;
    }

    public final boolean isVibrate() {
        return vibrate;
    }

    public final boolean isScreenOnByShake() {
        return screenOnByShake;
    }

    public final boolean isIgnoreShakeAtTurnOff() {
        return ignoreShakeAtTurnOff;
    }

    public final int getVersionCode() {
        return versionCode;
    }
}
