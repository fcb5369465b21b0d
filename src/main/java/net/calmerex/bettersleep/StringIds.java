/*
 * Exposes the app's string resource ids as public constants, each copied from the R.string field
 * of the same name, for dialog titles, messages and labels.
 */
package net.calmerex.bettersleep;

public final class StringIds {
    public static final int adjustTitle = R.string.adjustTitle;
    public static final int adjustMessage = R.string.adjustMessage;
    public static final int adjustOk = R.string.adjustOk;
    public static final int calibrating = R.string.calibrating;
    public static final int sensorNotFoundTitle = R.string.sensorNotFoundTitle;
    public static final int sensorNotFoundMessage = R.string.sensorNotFoundMessage;
    public static final int sensorInfo = R.string.sensorInfo;
    /**
     * Takes one format argument; SettingsScreenTest fills it with the accelerometer's power, 0.25,
     * and compares the result.
     */
    public static final int sensorInfoNoProximity = R.string.sensorInfoNoProximity;
    public static final int infoTitle = R.string.infoTitle;
    public static final int infoMessage = R.string.infoMessage;
    public static final int quietIconText = R.string.quietIconText;
    public static final int securityErrorMessage = R.string.securityErrorMessage;
    public static final int disableRequest = R.string.disableRequest;
}
