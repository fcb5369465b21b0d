/*
 * Stand-in for the ad SDK's AdSize (no registry serves that SDK, and an ad service is not rebuilt
 * here): only the banner size that the settings screen asks for.
 */
package com.google.ads;

public final class AdSize {
    /** The 320 x 50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
