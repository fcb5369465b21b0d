/*
 * Exposes the app's view ids as public constants, each copied from the R.id field of the same
 * name; the settings screen listeners find their views through them.
 */
package net.calmerex.bettersleep;

public final class IdRes {
    public static final int serviceCheck = R.id.serviceCheck;
    public static final int adjustButton = R.id.adjustButton;
    public static final int sensitivitySpinner = R.id.sensitivitySpinner;
    public static final int useProximityCheck = R.id.useProximityCheck;
    public static final int onlyAfterPSensorCheck = R.id.onlyAfterPSensorCheck;
    public static final int notifyCheck = R.id.notifyCheck;
    public static final int delayKeyguardCheck = R.id.delayKeyguardCheck;
    /**
     * delayTimeText holds whole seconds and is disabled while delayKeyguardCheck is checked.
     */
    public static final int delayTimeText = R.id.delayTimeText;
    public static final int vibrateCheck = R.id.vibrateCheck;
    public static final int screenOnByShakeCheck = R.id.screenOnByShakeCheck;
    /**
     * ScreenOnByShakeToggleListener enables this checkbox only while screenOnByShakeCheck is
     * checked.
     */
    public static final int ignoreShakeCheck = R.id.ignoreShakeCheck;
    public static final int infoButton = R.id.infoButton;
    public static final int sensorInfoText = R.id.sensorInfoText;
    public static final int showLabelCheckBox = R.id.showLabelCheckBox;
    public static final int configureButton = R.id.configureButton;
    public static final int iconView = R.id.iconView;
}
