// Stand-in for the Facebook Android SDK: a plain sign-in without network. authorize signs in one
// fixed stand-in user at once, request("me") answers that user's JSON, dialogs (wall posts) are
// kept in memory and complete, and logout clears the session.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	/** The stand-in user that every authorize signs in. */
	static final String USER_ID = "100000000000001";
	static final String USER_NAME = "Stand-in User";
	static final String USER_EMAIL = "standin.user@example.com";

	/** Lifetime of a granted token, in seconds. */
	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60;

	/** What every dialog was asked to publish, in order. */
	private static final List<Bundle> sPosts = new ArrayList<Bundle>();

	private final String mAppId;
	private String mAccessToken = null;
	/** Expiry in milliseconds since the epoch; 0 means the token does not expire. */
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Grants a token for the stand-in user and reports it to the listener straight away, with the
	 * values the SDK passes ("access_token", "expires_in").
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// The activity and permissions are ignored here, unlike the SDK, which shows a login
		// dialog or hands off to the Facebook app and asks for those permissions before it calls
		// the listener.
		mAccessToken = "standin-" + mAppId + "-" + USER_ID + "-" + System.currentTimeMillis();
		mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME));
		listener.onComplete(values);
	}

	/**
	 * authorize completes without starting an activity, so no result belongs to it.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Answers "me" (or "/me") with the stand-in user's id, name and email. Without a valid
	 * session, or for any other path, it answers a Graph API error object.
	 */
	public String request(String graphPath) throws MalformedURLException, IOException {
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		try {
			JSONObject json = new JSONObject();
			if (!isSessionValid()) {
				json.put("error", new JSONObject()
						.put("type", "OAuthException")
						.put("message", "An active access token must be used."));
			} else if (path.equals("me")) {
				json.put("id", USER_ID);
				json.put("name", USER_NAME);
				json.put("email", USER_EMAIL);
			} else {
				json.put("error", new JSONObject()
						.put("type", "GraphMethodException")
						.put("message", "Unsupported get request: " + graphPath));
			}
			return json.toString();
		} catch (JSONException e) {
			throw new IOException(e.toString());
		}
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * Keeps the parameters of the dialog (for "stream.publish": the wall post) and completes it,
	 * handing back a "post_id" as a published post does.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		// The context is ignored and no dialog is shown, unlike the SDK, which opens a web dialog
		// and completes only when the user submits it.
		Bundle values = new Bundle();
		synchronized (sPosts) {
			Bundle post = new Bundle(parameters);
			post.putString("action", action);
			sPosts.add(post);
			values.putString("post_id", USER_ID + "_" + sPosts.size());
		}
		listener.onComplete(values);
	}

	/**
	 * Clears this instance's session. Answers "true", as the SDK's expireSession call does.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		// The context is ignored and nothing is sent, unlike the SDK's logout, which also clears
		// cookies and calls auth.expireSession.
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
