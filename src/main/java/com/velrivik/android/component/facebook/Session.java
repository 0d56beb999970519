/*
 * Saves a signed-in Facebook session to a private SharedPreferences file named by KEY and rebuilds
 * it later. save writes the Facebook object's token and expiry with the user's id, name and email;
 * restore reads the same keys back into a new Facebook object; clearSavedSession empties the file,
 * so the next restore yields no token and empty details. All three share the key constants, so
 * renaming one leaves earlier saved values unread.
 */
package com.velrivik.android.component.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * The signed-in Facebook session: the Facebook object with its token, plus the user's id, name
 * and email. It is kept in its own shared preferences file.
 */
public class Session {

	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String UID = "uid";
	private static final String NAME = "name";
	private static final String EMAIL = "email";

	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	private Facebook fb;
	private String uid;
	private String name;
	private String email;

	public Session(Facebook fb, String uid, String name, String email) {
		this.fb = fb;
		this.uid = uid;
		this.name = name;
		this.email = email;
	}

	/**
	 * Stores the token, its expiry and the user's details, replacing any earlier session.
	 */
	public boolean save(Context context) {
		// All five values go through one editor and are written by a single commit, whose success
		// result is returned.
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, fb.getAccessToken());
		editor.putLong(EXPIRES, fb.getAccessExpires());
		editor.putString(UID, uid);
		editor.putString(NAME, name);
		editor.putString(EMAIL, email);
		return editor.commit();
	}

	/**
	 * Never returns null: with nothing saved, the session wraps a new Facebook object whose
	 * session is not valid.
	 */
	public static Session restore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		Facebook fb = new Facebook(APP_ID);
		fb.setAccessToken(prefs.getString(TOKEN, null));
		fb.setAccessExpires(prefs.getLong(EXPIRES, 0));
		// Missing user details come back as empty strings rather than null.
		return new Session(fb, prefs.getString(UID, ""), prefs.getString(NAME, ""), prefs.getString(EMAIL, ""));
	}

	public static void clearSavedSession(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		// clear removes every key in this preferences file, not only the ones Session writes.
		editor.clear();
		editor.commit();
	}

	public Facebook getFb() {
		return fb;
	}
}
