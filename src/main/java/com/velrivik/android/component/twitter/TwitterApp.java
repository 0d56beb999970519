/*
 * Wraps a twitter4j client set up with the given consumer key and secret, with TwitterSession
 * holding the access token. The constructor applies any saved token. authorize gets and saves a
 * new token on a background thread and reports through the TwDialogListener on the main thread via
 * mHandler. updateStatus posts with whatever token the client holds at that moment.
 */
package com.velrivik.android.component.twitter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs in to Twitter and posts status updates. The access token is kept in TwitterSession, so
 * a sign-in lasts across screens. twitter4j takes its endpoints from twitter4j.properties.
 */
public class TwitterApp {

	private Twitter mTwitter;
	private TwitterSession mSession;
	private TwDialogListener mListener;
	/**
	 * Bound to the main looper, so report runs listener callbacks on the UI thread from any
	 * calling thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public TwitterApp(Activity context, String consumerKey, String secretKey) {
		mSession = new TwitterSession(context);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(consumerKey, secretKey);

		// A token stored by an earlier sign-in is used right away.
		AccessToken accessToken = mSession.getAccessToken();
		if (accessToken != null) {
			mTwitter.setOAuthAccessToken(accessToken);
		}
	}

	public void setListener(TwDialogListener listener) {
		mListener = listener;
	}

	public boolean hasAccessToken() {
		return mSession.getAccessToken() != null;
	}

	/**
	 * Returns "" when nobody has signed in.
	 */
	public String getUsername() {
		return mSession.getUsername();
	}

	/**
	 * Gets a request token and exchanges it for an access token at once (the grant needs no
	 * browser step), then stores it. This runs off the main thread; the listener is called on the
	 * main thread with the screen name, or with the error message.
	 */
	public void authorize() {
		new Thread() {
			@Override
			public void run() {
				try {
					RequestToken requestToken = mTwitter.getOAuthRequestToken();
					// With no browser step there is no verifier; twitter4j's form without one
					// posts no parameters at all and fails.
					AccessToken accessToken = mTwitter.getOAuthAccessToken(requestToken, "");
					String screenName = accessToken.getScreenName();
					// The token is stored before success is reported to the listener.
					mSession.storeAccessToken(accessToken, screenName);
					report(true, screenName == null ? "" : screenName);
				} catch (Exception e) {
					e.printStackTrace();
					// Some exceptions carry no message; their toString is sent instead, so onError
					// never gets null.
					report(false, e.getMessage() == null ? e.toString() : e.getMessage());
				}
			}
		}.start();
	}

	private void report(final boolean success, final String value) {
		mHandler.post(new Runnable() {
			public void run() {
				// Read when the runnable runs, so the listener set at that moment receives the
				// result, and a result arriving with no listener is dropped.
				if (mListener == null) {
					return;
				}
				if (success) {
					mListener.onComplete(value);
				} else {
					mListener.onError(value);
				}
			}
		});
	}

	/**
	 * Posts the status and returns once it is posted; a failure is thrown. The request runs on a
	 * worker thread, since the caller is on the main thread, where network access is refused.
	 */
	public void updateStatus(final String status) throws Exception {
		// A one-element array lets the worker hand its exception back, since a local used by the
		// anonymous class must be final.
		final Exception[] failure = new Exception[1];
		Thread worker = new Thread() {
			@Override
			public void run() {
				try {
					mTwitter.updateStatus(status);
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		worker.start();
		// join blocks the caller until the post ends; the failure is read only after join, which
		// makes the worker's write visible to this thread.
		worker.join();
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	public interface TwDialogListener {

		public void onComplete(String value);

		public void onError(String value);
	}
}
