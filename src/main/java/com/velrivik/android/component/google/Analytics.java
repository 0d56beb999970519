/*
 * Records app usage events with GoogleAnalyticsTracker through one shared Analytics instance
 * obtained from getInstance. Each public track method starts a TrackEventAsyncTask with an event
 * key and an optional label; on a background thread the task maps the key to a category, action
 * and label, records it, and then calls dispatch(false). dispatch counts calls and sends the
 * tracker's queued events only after more than ten calls or on a flush, and only over wifi or, on
 * another connection, once more than 24 hours have passed since startTime and isThreeHKUser
 * returns false. cacheCount and startTime are shared by every task and caller.
 */
package com.velrivik.android.component.google;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.velrivik.android.MiniWebApplication;

import java.util.Calendar;

public class Analytics {

	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static Analytics instance = null;
	
	private static String GOOGLE_ANALYTICS = "UA-XXXXXXXX-X";
	
	/**
	 * Category names passed as the first argument of trackEvent.
	 */
	private static String categoryAccount = "Account";
	private static String categoryChannel = "Channel";
	private static String categoryArticle = "Article";
	private static String categoryError = "Error";
	
	/**
	 * Action names passed as the second argument; eventOpen serves both channels and articles.
	 */
	private static String eventSignin = "Signin";
	private static String eventAutoSignin = "AutoSignin";
	private static String eventSigninFacebook = "SigninFacebook";
	private static String eventSignout = "Signout";
	private static String eventSignup = "Signup";
	private static String eventUpgrade = "Upgrade";
	private static String eventOpen = "Open";
	private static String eventAdd = "Add";
	private static String eventDelete = "Delete";
	private static String eventSearch = "Search";
	private static String eventCategory = "Category";
	private static String eventFirstTime = "FirstTime";
	private static String eventSave = "Save";
	private static String eventOriginal = "Original";
	private static String eventShare = "Share";
	private static String eventDevice = "Device";
	private static String eventNetwork = "Network";
	private static String eventTime = "Time";
	private static String eventPreview = "Preview";

	/**
	 * Number of dispatch calls since the last send; it keeps growing while no send happens.
	 */
	private int cacheCount = 0;
	/**
	 * Minimum gap, in milliseconds, between sends over a non-wifi connection.
	 */
	private long timeDiff = 86400000; // 24 hours
	/**
	 * Set at construction and reset only by a non-wifi send.
	 */
	private long startTime;
	
	GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();	

	public Analytics() {
		// The tracker is started once per Analytics instance, with the account id and the
		// application context.
		tracker.start(GOOGLE_ANALYTICS, MiniWebApplication.getAppContext());
		startTime = System.currentTimeMillis();
	}
	
	public static Analytics getInstance() {
		if (instance == null) {
			instance = new Analytics();
		} 
		return instance;
	}

	/** ****************************************
	 *  Account
	 */
	
	public void trackUserSignin(String userName) {
		new TrackEventAsyncTask().execute("trackUserSignin", userName);
	}
	
	public void trackUserSigninFacebook(String userName) {
		new TrackEventAsyncTask().execute("trackUserSigninFacebook", userName);
	}

	public void trackUserAutoSignin(String userName) {
		new TrackEventAsyncTask().execute("trackUserAutoSignin", userName);
	}
		
	public void trackUserSignout(String userName) {
		new TrackEventAsyncTask().execute("trackUserSignout", userName);
	}

	public void trackUserSignup(String userName) {
		new TrackEventAsyncTask().execute("trackUserSignup", userName);
	}

	public void trackUserUpgrade(String userName) {
		new TrackEventAsyncTask().execute("trackUserUpgrade", userName);
	}

	public void trackUserDevice() {
		// These events pass a null label because the task builds the label itself.
		new TrackEventAsyncTask().execute("trackUserDevice", null);
	}

	public void trackMiniWebVersion() {
		new TrackEventAsyncTask().execute("trackMiniWebVersion", null);
	}

	public void trackUserNetwork() {
		new TrackEventAsyncTask().execute("trackUserNetwork", null);
	}

	public void trackAppOpenTime() {
		new TrackEventAsyncTask().execute("trackAppOpenTime", null);
	}

	/** ****************************************
	 *  Channel
	 */
	
	public void trackChannelOpen(String label) {
		new TrackEventAsyncTask().execute("trackChannelOpen", label);
	}
	
	public void trackChannelPreview(String label) {
		new TrackEventAsyncTask().execute("trackChannelPreview", label);
	}	

	public void trackChannelAdd(String label) {
		new TrackEventAsyncTask().execute("trackChannelAdd", label);
	}
	
	public void trackChannelDelete(String label) {
		new TrackEventAsyncTask().execute("trackChannelDelete", label);
	}

	public void trackChannelSearch(String keyword) {
		new TrackEventAsyncTask().execute("trackChannelSearch", keyword);
	}
	
	public void trackChannelCateogry(String cateName) {
		new TrackEventAsyncTask().execute("trackChannelCateogry", cateName);
	}
	
	public void trackChannelFirstTimeRecommendation(String cateName) {
		new TrackEventAsyncTask().execute("trackChannelFirstTimeRecommendation", cateName);
	}	
	
	/** ****************************************
	 *  Article
	 */
	
	public void trackArticleOpen(String url) {
		new TrackEventAsyncTask().execute("trackArticleOpen", url);
	}
	
	public void trackArticleSave(String url) {
		new TrackEventAsyncTask().execute("trackArticleSave", url);
	}

	public void trackArticleShare(String url) {
		new TrackEventAsyncTask().execute("trackArticleShare", url);
	}

	public void trackArticleOriginal(String url) {
		new TrackEventAsyncTask().execute("trackArticleOriginal", url);
	}
	
	/**
	 * With flush false, calls 1 to 10 return at once; the 11th call (cacheCount 11) goes on to
	 * check the network. A flush still increments cacheCount but skips the count check.
	 */
	public void dispatch(boolean flush) {
		cacheCount ++;
		if (!flush && cacheCount <= 10) {
			return;
		}
		boolean shouldDispatch = false;
		NetworkInfo info = MiniWebApplication.getWifiConnectionInfo(); 
		// A connected wifi network always allows a send and resets the count, but leaves startTime
		// unchanged.
		if (info != null && info.isConnected()) {
			shouldDispatch = true;
			cacheCount = 0;
		} else if (MiniWebApplication.isOnline() && !MiniWebApplication.isThreeHKUser() &&
				System.currentTimeMillis() - startTime > timeDiff) {
			shouldDispatch = true;
			cacheCount = 0;
			startTime = System.currentTimeMillis();
		}
		if (shouldDispatch) {
			try {
				// A failing dispatch is only printed; the count has already been reset.
				tracker.dispatch();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Takes two parameters, an event key matching the strings the public methods pass and an
	 * optional label, and records one event per task.
	 */
	private class TrackEventAsyncTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				// params[0] = event, params[1] = extraValue
				String event = params[0];
				String extraValue = params[1];
				// Every branch passes -1 as the value argument of trackEvent; a key that matches
				// no branch records nothing but still reaches dispatch.
				if (event.equals("trackUserSignin")) {
					tracker.trackEvent(
							categoryAccount,
							eventSignin,
							extraValue,
							-1
							);
				} else if (event.equals("trackUserSigninFacebook")) {
					tracker.trackEvent(
							categoryAccount,
							eventSigninFacebook,
							extraValue,
							-1
							);
				} else if (event.equals("trackUserAutoSignin")) {
					tracker.trackEvent(
							categoryAccount,
							eventAutoSignin,
							extraValue,
							-1
							);
				} else if (event.equals("trackUserSignout")) {
					tracker.trackEvent(
							categoryAccount,
							eventSignout,
							extraValue,
							-1
							);
				} else if (event.equals("trackUserSignup")) {
					tracker.trackEvent(
							categoryAccount,
							eventSignup,
							extraValue,
							-1
							);
				} else if (event.equals("trackUserUpgrade")) {
					tracker.trackEvent(
							categoryAccount,
							eventUpgrade,
							extraValue,
							-1
							);
				} else if (event.equals("trackUserDevice")) {
					// For example, SDK level 16 gives a label of the form "Android16: " followed
					// by manufacturer, product and model joined by dots.
					String device = "Android" + Build.VERSION.SDK_INT + ": " + Build.MANUFACTURER + "." + Build.PRODUCT + "." + Build.MODEL;
					tracker.trackEvent(
							categoryAccount,
							eventDevice,
							device,
							-1
							);
				} else if (event.equals("trackMiniWebVersion")) {
					// The label here is the fixed string in the code, not one passed by the
					// caller.
					tracker.trackEvent(
							categoryAccount,
							"MiniWebVersion",
							"3.7.121108",
							-1
							);
				} else if (event.equals("trackUserNetwork")) {
					// The label is "wifi" for a connected wifi network, the operator name for a
					// connected mobile network, and "unknown" otherwise.
					String network = "unknown";
					if (MiniWebApplication.getWifiConnectionInfo() != null && MiniWebApplication.getWifiConnectionInfo().isConnected()) {
						network = "wifi";
					} else if (MiniWebApplication.getMobileConnectionInfo() != null && MiniWebApplication.getMobileConnectionInfo().isConnected()) {
						TelephonyManager tm = (TelephonyManager) MiniWebApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
						network = tm.getNetworkOperatorName();
					}
					tracker.trackEvent(
							categoryAccount,
							eventNetwork,
							network,
							-1
							);
				} else if (event.equals("trackAppOpenTime")) {
					// The label is the current local hour, from "0" to "23".
					tracker.trackEvent(
							categoryAccount,
							eventTime,
		                    String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)),
							-1
							);
					
				} else if (event.equals("trackChannelOpen")) {
					tracker.trackEvent(
							categoryChannel,
							eventOpen,
							extraValue,
							-1
							);
					
				} else if (event.equals("trackChannelPreview")) {
					tracker.trackEvent(
							categoryChannel,
							eventPreview,
							extraValue,
							-1
							);
					
				} else if (event.equals("trackChannelAdd")) {
					tracker.trackEvent(
							categoryChannel,
							eventAdd,
							extraValue,
							-1
							);
				} else if (event.equals("trackChannelDelete")) {
					tracker.trackEvent(
							categoryChannel,
							eventDelete,
							extraValue,
							-1
							);
				} else if (event.equals("trackChannelSearch")) {
					tracker.trackEvent(
							categoryChannel,
							eventSearch,
							extraValue,
							-1
							);
				} else if (event.equals("trackChannelCateogry")) {
					tracker.trackEvent(
							categoryChannel,
							eventCategory,
							extraValue,
							-1
							);
				} else if (event.equals("trackChannelFirstTimeRecommendation")) {
					tracker.trackEvent(
							categoryChannel,
							eventFirstTime,
							extraValue,
							-1
							);					
				} else if (event.equals("trackArticleOpen")) {
					tracker.trackEvent(
							categoryArticle,
							eventOpen,
							extraValue,
							-1
							);
				} else if (event.equals("trackArticleSave")) {
					tracker.trackEvent(
							categoryArticle,
							eventSave,
							extraValue,
							-1
							);
				} else if (event.equals("trackArticleShare")) {
					tracker.trackEvent(
							categoryArticle,
							eventShare,
							extraValue,
							-1
							);
				} else if (event.equals("trackArticleOriginal")) {
					tracker.trackEvent(
							categoryArticle,
							eventOriginal,
							extraValue,
							-1
							);
				} 
			} catch (Exception e) {}
			
			// Every task calls dispatch on its own background thread, including tasks whose event
			// was not recorded.
			dispatch(false);
			return null;
		}
		
	}
	
	
}
