/*
 * Stand-in for the ad SDK's banner view (no registry serves that SDK, and an ad service is not
 * rebuilt here): a View measured to its AdSize that shows a placeholder banner of one solid
 * colour and loads no ads.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    private static final int PLACEHOLDER_COLOR = 0xFF78909C;

    private final AdSize size;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        this.size = size;
        setBackgroundColor(PLACEHOLDER_COLOR);
    }

    /** Shows the placeholder banner in place of an ad. */
    public void loadAd(AdRequest request) {
        setVisibility(VISIBLE);
    }

    /** Releases the banner: it is hidden and shows nothing more. */
    public void destroy() {
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(size.widthDp * density), Math.round(size.heightDp * density));
    }
}
