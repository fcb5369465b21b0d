/*
 * Abstract lookup for the app's component classes and the name used for its preferences file and
 * intent actions.
 */
package net.calmerex.bettersleep;

public abstract class AppConfig {
    public abstract Class getActivityClass();

    public abstract String getPreferencesName();

    public abstract Class getServiceClass();

    public abstract Class getWidgetProviderClass();

    public abstract Class getGuardActivityClass();

    public abstract Class getBootReceiverClass();
}
