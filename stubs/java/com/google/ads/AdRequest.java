// Stand-in for the AdMob (Google AdMob Ads SDK) ad request: carries nothing, since the stand-in
// AdView fetches no ads. Only the members ChannelRSS calls.
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}
