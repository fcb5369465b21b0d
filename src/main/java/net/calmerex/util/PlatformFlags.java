/*
 * Computes three flags once at class load: whether the SDK level reaches Froyo or Gingerbread, and
 * whether the os.arch property starts with "arm", ignoring case.
 */
package net.calmerex.util;

import android.os.Build;

public final class PlatformFlags {
    public static final boolean hasFroyo;
    public static final boolean hasGingerbread;
    public static final boolean isArm;

    public PlatformFlags() {
    }

    static {
        hasFroyo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
        hasGingerbread = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        isArm = (System.getProperty("os.arch")).toLowerCase().startsWith("arm");
    }
}
