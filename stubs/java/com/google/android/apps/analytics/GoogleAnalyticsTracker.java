// Stand-in for the Google Analytics for Android SDK v1 tracker: it keeps tracked events in
// memory until dispatch() and sends nothing anywhere. Only the members Analytics calls.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;

public class GoogleAnalyticsTracker {

	private static GoogleAnalyticsTracker instance;

	/**
	 * These are lost when the process ends, unlike the SDK, which keeps queued hits in a database
	 * on the device.
	 */
	private final ArrayList<String[]> pendingEvents = new ArrayList<String[]>();

	private GoogleAnalyticsTracker() {
	}

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	/**
	 * Starts tracking for the given account. Nothing is sent, so neither is kept.
	 */
	public void start(String accountId, Context context) {
	}

	/**
	 * Queues one event (category, action, label, value) until the next dispatch.
	 */
	public synchronized void trackEvent(String category, String action, String label, int value) {
		pendingEvents.add(new String[] { category, action, label, String.valueOf(value) });
	}

	/**
	 * Hands the queued events off. Nothing is sent; they are dropped.
	 *
	 * @return true when there were events to hand off
	 */
	public synchronized boolean dispatch() {
		if (pendingEvents.isEmpty())
			return false;
		pendingEvents.clear();
		return true;
	}
}
