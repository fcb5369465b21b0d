/*
 * Holds three compile-time int constants named for icon states; no behavior.
 */
package net.calmerex.bettersleep;

public final class Icons {
    public static  final int iconEnabled = 0x7f020001;
    public static final int iconDisabled = 0x7f020006;
    public static final int iconAlert = 0x7f020007;

}
