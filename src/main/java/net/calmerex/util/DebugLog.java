/*
 * Static logging gate over android.util.Log. init, run once, reads whether the app is built
 * debuggable; until then every log call is dropped and isDebuggable reports false. After init,
 * each level logs when the app is debuggable or Log.isLoggable allows that tag at that level,
 * writing the text "null" for a null message. Methods synchronize on the class, so logging from
 * several threads is serialized.
 */
package net.calmerex.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class DebugLog {
    private static boolean initialized;
    private static boolean debuggable;

    public static synchronized void init(Context context) {
        if (!initialized) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info;
            try {
                info = packageManager.getApplicationInfo(context
                        .getApplicationContext().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Rethrown unchecked; initialized stays false, so a later init tries again.
                throw new IllegalStateException(e);
            }
            // Only FLAG_DEBUGGABLE is read; later init calls return at once.
            debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            initialized = true;
        }
    }

    public static synchronized void verbose(String tag, String text) {
        if (initialized && (debuggable || Log.isLoggable(tag, Log.VERBOSE))) {
            if (text != null)
                Log.v(tag, text);
            else
                Log.v(tag, "null");
        }
    }

    public static synchronized boolean isDebuggable() {
        return debuggable;
    }

    public static synchronized void debug(String tag, String text) {
        if (initialized && (debuggable || Log.isLoggable(tag, Log.DEBUG))) {
            if (text != null)
                Log.d(tag, text);
            else
                Log.d(tag, "null");
        }
    }

    public static synchronized void warn(String tag, String text) {
        if (initialized && (debuggable || Log.isLoggable(tag, Log.WARN))) {
            if (text != null)
                Log.w(tag, text);
            else
                Log.w(tag, "null");
        }
    }

    public static synchronized void error(String tag, String text) {
        if (initialized && (debuggable || Log.isLoggable(tag, Log.ERROR))) {
            if (text != null)
                Log.e(tag, text);
            else
                Log.e(tag, "null");
        }
    }
}
