/*
 * Holds fixed settings in one place: how long the splash shows, the minimum gap between category
 * downloads, and the Facebook permission list.
 */
package com.velrivik.android;

public final class Constants {

	/** How long the splash dialog stays over ChannelHome, in ms. */
	public static final long SPLASH_DISPLAY_TIME = 2000;

	/** Minimum time between two content centre (category) downloads, in ms: 24 hours. */
	public static final long UPDATES_CATEGORY_INTERVAL = 24 * 3600 * 1000L;

	/** Facebook permissions asked for at login and before posting; "email" is read from /me. */
	public static final String[] FACEBOOK_PERMISSIONS = { "email", "publish_stream" };

	/**
	 * Private, so no instance is ever made.
	 */
	private Constants() {}
}
