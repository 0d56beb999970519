/*
 * Persists a Twitter access token, its secret and the username in the app's default shared
 * preferences. storeAccessToken writes all three and resetAccessToken clears them. getAccessToken
 * rebuilds a token only when both token parts are stored.
 */
package com.velrivik.android.component.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import twitter4j.auth.AccessToken;

public class TwitterSession {
	private SharedPreferences sharedPref;
	/**
	 * One editor is created up front and reused for every write, and each write ends in a
	 * synchronous commit.
	 */
	private SharedPreferences.Editor editor;
	
	private static final String TWEET_AUTH_KEY = "YOUR_TWEET_AUTH_KEY";
	private static final String TWEET_AUTH_SECRET_KEY = "YOUR_TWEET_AUTH_SECRET_KEY";
	private static final String TWEET_USER_NAME = "user_name";
	
	public TwitterSession(Context context){
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sharedPref.edit();
	}

	public void storeAccessToken(AccessToken accessToken, String username) {
		editor.putString(TWEET_AUTH_KEY, accessToken.getToken());
		editor.putString(TWEET_AUTH_SECRET_KEY, accessToken.getTokenSecret());
		editor.putString(TWEET_USER_NAME, username);
		editor.commit();
	}
	
	public void resetAccessToken(){
		// A null value removes the key, so afterwards getAccessToken returns null and getUsername
		// returns "".
		editor.putString(TWEET_AUTH_KEY, null);
		editor.putString(TWEET_AUTH_SECRET_KEY, null);
		editor.putString(TWEET_USER_NAME, null);
		editor.commit();
	}
	
	public String getUsername(){
		return sharedPref.getString(TWEET_USER_NAME, "");
	}
	
	public AccessToken getAccessToken(){
		String token  = sharedPref.getString(TWEET_AUTH_KEY, null);
		String secret = sharedPref.getString(TWEET_AUTH_SECRET_KEY, null);
		
		if (token != null && secret != null)
			return new AccessToken(token,secret);
		else
			return null;
	}

}
