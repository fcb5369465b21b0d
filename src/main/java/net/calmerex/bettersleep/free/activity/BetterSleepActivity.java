/*
 * Runs the shared main screen with the free config and, after the base setup, appends a
 * bottom-aligned banner ad to the root layout, loads it, and destroys it when the activity is
 * destroyed.
 */
package net.calmerex.bettersleep.free.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import net.calmerex.bettersleep.R;
import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.activity.BetterSleepActivityBase;
import net.calmerex.bettersleep.free.FreeAppConfig;

public class BetterSleepActivity extends BetterSleepActivityBase 
{
	
	private AdView adView;
	
	@Override
	public final AppConfig getServiceConfig() 
	{
		return FreeAppConfig.getInstance();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs before the layout lookup below, which finds MainRootLayout only if a content view
		// holding it is set by then.
		super.onCreate(savedInstanceState);

		AdView tmpAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		tmpAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final LinearLayout adViewLayout = new LinearLayout(this);
		// The wrapper spans the full width and puts its wrap-content child at the bottom.
		adViewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		adViewLayout.setGravity(Gravity.BOTTOM);
		adViewLayout.setOrientation(LinearLayout.VERTICAL);
		adViewLayout.addView(tmpAdView);

		LinearLayout rootLayout = (LinearLayout) findViewById(R.id.MainRootLayout);
		rootLayout.addView(adViewLayout);

		tmpAdView.loadAd(new AdRequest());

		adView = tmpAdView;
	}
	
	@Override
	protected void onDestroy()
	{
		adView.destroy();
		super.onDestroy();
	}
	
}
