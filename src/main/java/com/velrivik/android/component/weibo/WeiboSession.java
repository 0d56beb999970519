package com.velrivik.android.component.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import weibo4android.http.AccessToken;

/**
 * WeiboSession stores the authorization token, authorization secret and
 * weibo user name in the default SharedPreferences, and resets them on
 * request.
 */
public class WeiboSession {
	private static final String WEIBO_USER_NAME = "user_name";
	private static final String WEIBO_AUTH_KEY = "weibo_auth_key";
	private static final String WEIBO_AUTH_SECRET_KEY = "weibo_auth_secret";

	/**
	 * One editor, made once, serves every write.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences sharedPref;

	/**
	 * Sets all the fields; Editor used to write token,authorization secret and
	 * weibo user name.
	 */
	public WeiboSession(Context context) {
		// Default preferences are shared across the app, so these key names must not collide with
		// others.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sharedPref.edit();
	}

	/**
	 * Stores the token, token secret and screen name of the user.
	 * 
	 * @param accessToken
	 *            instance of accesstoken
	 * @param username
	 *            screen name of the user
	 */
	public void storeAccessToken(AccessToken accessToken, String username) {

		// accessToken must not be null. A null username removes the stored name.
		editor.putString(WEIBO_AUTH_KEY, accessToken.getToken());
		editor.putString(WEIBO_AUTH_SECRET_KEY, accessToken.getTokenSecret());
		editor.putString(WEIBO_USER_NAME, username);
		editor.commit();
	}

	/**
	 * Reset the access token, token secret and screen name of the user.
	 */
	public void resetAccessToken() {

		// Putting null removes each key. Afterwards getUsername returns "" and getAccessToken
		// returns null.
		editor.putString(WEIBO_AUTH_KEY, null);
		editor.putString(WEIBO_AUTH_SECRET_KEY, null);
		editor.putString(WEIBO_USER_NAME, null);
		editor.commit();
	}

	/**
	 * @return username
	 */
	public String getUsername() {
		return (sharedPref.getString(WEIBO_USER_NAME, ""));
	}

	/**
	 * @return AccessToken It retrieves the token and secret
	 */
	public AccessToken getAccessToken() {
		String token = sharedPref.getString(WEIBO_AUTH_KEY, null);
		String tokenSecret = sharedPref.getString(WEIBO_AUTH_SECRET_KEY, null);
		// A token is returned only when both parts are stored.
		if (token != null && tokenSecret != null)
			return new AccessToken(token, tokenSecret);
		else
			return null;
	}
}
