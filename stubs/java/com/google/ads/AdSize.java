// Stand-in for the AdMob (Google AdMob Ads SDK) ad size: a plain value with the banner size.
// Only the members ChannelRSS calls.
package com.google.ads;

public final class AdSize {

	/** The standard 320x50 dp banner. */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
