/*
 * Wraps a weibo4android client set up with the given consumer key and secret, with WeiboSession
 * holding the access token. The constructor applies any saved token. authorize gets and stores a
 * new one and reports to the WeiboDialogListener. updateStatus posts with the client's current
 * token. Both run their network calls on the calling thread and return only when those calls end.
 */
package com.velrivik.android.component.weibo;

import android.app.Activity;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * Signs in to Weibo and posts status updates. The access token is kept in WeiboSession, so a
 * sign-in lasts across screens.
 */
public class WeiboApp {

	private Weibo mWeibo;
	private WeiboSession mSession;
	private WeiboDialogListener mListener;

	public WeiboApp(Activity context, String consumerKey, String secretKey) {
		mSession = new WeiboSession(context);
		mWeibo = new Weibo();
		mWeibo.setOAuthConsumer(consumerKey, secretKey);

		// A token stored by an earlier sign-in is used right away.
		AccessToken accessToken = mSession.getAccessToken();
		if (accessToken != null) {
			mWeibo.setOAuthAccessToken(accessToken);
		}
	}

	public void setListener(WeiboDialogListener listener) {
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
	 * Gets a request token, exchanges it for an access token and stores it. The listener gets the
	 * screen name, or the error message.
	 */
	public void authorize() {
		try {
			RequestToken requestToken = mWeibo.getOAuthRequestToken();
			// The request token goes straight into the exchange, with no user step between the two
			// calls.
			AccessToken accessToken = mWeibo.getOAuthAccessToken(requestToken);
			String screenName = accessToken.getScreenName();
			mSession.storeAccessToken(accessToken, screenName);
			if (mListener != null) {
				// The token is stored before the listener hears of success, and a null screen name
				// is reported as an empty string.
				mListener.onComplete(screenName == null ? "" : screenName);
			}
		} catch (WeiboException e) {
			e.printStackTrace();
			if (mListener != null) {
				// Only WeiboException is caught here; the listener receives its message.
				mListener.onError(e.getMessage());
			}
		}
	}

	public void updateStatus(String status) throws WeiboException {
		mWeibo.updateStatus(status);
	}

	public interface WeiboDialogListener {

		public void onComplete(String value);

		public void onError(String value);
	}
}
