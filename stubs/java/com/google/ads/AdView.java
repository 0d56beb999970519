// Stand-in for the AdMob (Google AdMob Ads SDK) banner view: a placeholder of banner size that
// shows the text "Ad" once an ad is loaded and contacts no ad server. Only the members
// ChannelRSS calls.
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private boolean destroyed = false;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		// The adUnitId is ignored, unlike the SDK, which requests ads for that unit.
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinWidth((int) (adSize.width * density + 0.5f));
		setMinHeight((int) (adSize.height * density + 0.5f));
		setGravity(Gravity.CENTER);
	}

	/**
	 * Shows the placeholder in place of an ad.
	 */
	public void loadAd(AdRequest request) {
		if (destroyed)
			return;
		setText("Ad");
	}

	/**
	 * Stops showing the placeholder; the view stays in its layout, empty.
	 */
	public void destroy() {
		destroyed = true;
		setText("");
	}
}
