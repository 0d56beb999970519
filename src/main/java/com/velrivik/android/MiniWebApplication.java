/*
 * Sets up the app's shared state. onCreate stores the application context and opens four writable
 * SQLite databases, which other components reach through the public static fields. The static
 * getters and setters keep user state and one-time flags in the default SharedPreferences, one key
 * per call. The network helpers ask the ConnectivityManager about the current connection. Every
 * helper uses the context stored in onCreate, so each one needs the Application to have been
 * created first.
 */
package com.velrivik.android;

import java.util.Locale;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.velrivik.android.data.MiniWebDatabaseHelper;
import com.velrivik.android.data.ReadabilityDatabaseHelper;
import com.velrivik.android.data.ServerChannelDatabaseHelper;
import com.velrivik.android.data.ViewCountDatabaseHelper;

/**
 * Application object. It keeps the application context, opens the shared databases before any
 * component starts and holds the user state in the default SharedPreferences. Every member is
 * static.
 */
public class MiniWebApplication extends Application {

	// keys shared with code that reads or writes the preferences directly
	private static final String KEY_USER_NAME = "cur_user_name";
	private static final String KEY_OFFLINE_MODE = "offline_mode";
	/**
	 * Read by getPremiumStatus; no method in this class writes this key.
	 */
	private static final String KEY_PREMIUM_STATUS = "cur_user_premium_status";

	private static final String KEY_IS_GUEST = "cur_user_is_guest";
	private static final String KEY_GUEST_NAME = "guest_name";
	private static final String KEY_NOTE_VERSION = "note_version";
	private static final String KEY_CONTENT_CENTER_UPDATE_TIME = "content_center_update_time";
	private static final String KEY_GOOGLE_READER_SID = "google_reader_sid";
	private static final String KEY_GOOGLE_READER_AUTH = "google_reader_auth";
	private static final String KEY_SHOW_HOME_TUTORIAL = "show_home_tutorial";
	private static final String KEY_SHOW_READ_TUTORIAL = "show_read_tutorial";
	private static final String KEY_SHOW_QR_ADD_TUTORIAL = "show_qr_add_tutorial";
	private static final String KEY_SHOW_QR_SHARE_TUTORIAL = "show_qr_share_tutorial";
	private static final String KEY_SHOW_SAVED_TUTORIAL_COUNT = "show_saved_tutorial_count";

	/**
	 * Values of the login "status" stored under cur_user_premium_status. Assumed: 0 is a free
	 * account, any other value has no channel limit, 2 is a 3HK VAS subscriber.
	 */
	private static final int PREMIUM_STATUS_FREE = 0;
	private static final int PREMIUM_STATUS_THREE_HK = 2;

	/**
	 * Set once in onCreate, and read by every static helper below.
	 */
	private static Context context;

	/**
	 * Each helper is paired with the database it opened. Both are set in onCreate and shared by
	 * all components through these static fields.
	 */
	public static MiniWebDatabaseHelper MyDBHelper;
	public static SQLiteDatabase MyDB;
	public static ReadabilityDatabaseHelper MyReadDBHelper;
	public static SQLiteDatabase MyReadDB;
	public static ViewCountDatabaseHelper MyViewCountDBHelper;
	public static SQLiteDatabase MyViewCountDB;
	public static ServerChannelDatabaseHelper ServerChannelDBHelper;
	public static SQLiteDatabase ServerChannelDB;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();

		MyDBHelper = new MiniWebDatabaseHelper(context);
		// getWritableDatabase runs here on the main thread, so any creation or upgrade of the four
		// databases finishes before another component can use them.
		MyDB = MyDBHelper.getWritableDatabase();
		MyReadDBHelper = new ReadabilityDatabaseHelper(context);
		MyReadDB = MyReadDBHelper.getWritableDatabase();
		MyViewCountDBHelper = new ViewCountDatabaseHelper(context);
		MyViewCountDB = MyViewCountDBHelper.getWritableDatabase();
		ServerChannelDBHelper = new ServerChannelDatabaseHelper(context);
		ServerChannelDB = ServerChannelDBHelper.getWritableDatabase();
	}

	public static Context getAppContext() {
		return context;
	}

	private static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static ConnectivityManager getConnectivityManager() {
		// The cast matches the CONNECTIVITY_SERVICE name. Every caller still checks the result for
		// null.
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Connectivity only; offline mode is checked separately by the callers.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = getConnectivityManager();
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline. A network that exists
		// but is still connecting also returns false.
		return info != null && info.isConnected();
	}

	/**
	 * May return null when the device has no Wi-Fi.
	 */
	public static NetworkInfo getWifiConnectionInfo() {
		ConnectivityManager cm = getConnectivityManager();
		return cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * May return null when the device has no mobile network.
	 */
	public static NetworkInfo getMobileConnectionInfo() {
		ConnectivityManager cm = getConnectivityManager();
		return cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * The cache directory without a trailing separator.
	 */
	public static String getCachePath() {
		return context.getCacheDir().getAbsolutePath();
	}

	/**
	 * "zh-tw" for Traditional Chinese, "zh-cn" for Simplified Chinese, otherwise "en".
	 */
	public static String getDisplayLanguage() {
		// For example, zh_HK gives "zh-tw", zh_SG gives "zh-cn" and fr_FR gives "en".
		Locale locale = Locale.getDefault();
		if (!"zh".equals(locale.getLanguage())) {
			return "en";
		}
		// The script is checked before the country because a locale may name both, so zh-Hant-CN
		// still gives "zh-tw".
		String script = locale.getScript();
		if ("Hant".equals(script)) {
			return "zh-tw";
		}
		if ("Hans".equals(script)) {
			return "zh-cn";
		}
		String country = locale.getCountry();
		if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
			return "zh-tw";
		}
		// Chinese with any other country, or with no country, falls back to Simplified.
		return "zh-cn";
	}

	/**
	 * Written only by the "offline_mode" preference in Setting.
	 */
	public static boolean isOfflineMode() {
		return getPrefs().getBoolean(KEY_OFFLINE_MODE, false);
	}

	public static String getUserName() {
		return getPrefs().getString(KEY_USER_NAME, null);
	}

	public static void setUserName(String userName) {
		// commit writes synchronously before returning, so the value is stored when the call ends;
		// every setter here follows this pattern.
		getPrefs().edit().putString(KEY_USER_NAME, userName).commit();
	}

	public static boolean isGuest() {
		// Defaults to true, so a fresh install with nothing stored counts as a guest.
		return getPrefs().getBoolean(KEY_IS_GUEST, true);
	}

	public static void setIsGuest(boolean isGuest) {
		getPrefs().edit().putBoolean(KEY_IS_GUEST, isGuest).commit();
	}

	/**
	 * Kept across sign-in and sign-out so a new guest account reuses the same name.
	 */
	public static String getGuestName() {
		return getPrefs().getString(KEY_GUEST_NAME, null);
	}

	public static void setGuestName(String guestName) {
		getPrefs().edit().putString(KEY_GUEST_NAME, guestName).commit();
	}

	/**
	 * The local copy of the server note version, 0 when none.
	 */
	public static int getNoteVersion() {
		return getPrefs().getInt(KEY_NOTE_VERSION, 0);
	}

	public static void setNoteVersion(int noteVersion) {
		getPrefs().edit().putInt(KEY_NOTE_VERSION, noteVersion).commit();
	}

	/**
	 * Time in ms of the last content centre (category) download, 0 when never.
	 */
	public static long getContentCenterUpdateTime() {
		return getPrefs().getLong(KEY_CONTENT_CENTER_UPDATE_TIME, 0);
	}

	public static void setContentCenterUpdateTime(long time) {
		getPrefs().edit().putLong(KEY_CONTENT_CENTER_UPDATE_TIME, time).commit();
	}

	/**
	 * Returns {SID, Auth}, or null when not logged in to Google Reader (either value null or
	 * empty).
	 */
	public static String[] getGoogleReaderAccount() {
		SharedPreferences prefs = getPrefs();
		String sid = prefs.getString(KEY_GOOGLE_READER_SID, null);
		String auth = prefs.getString(KEY_GOOGLE_READER_AUTH, null);
		// Both values must be present, so a half-stored account, such as a SID with no Auth, also
		// counts as logged out.
		if (sid == null || sid.length() == 0 || auth == null || auth.length() == 0) {
			return null;
		}
		return new String[] { sid, auth };
	}

	/**
	 * account is {SID, Auth}; {"", ""} logs out.
	 */
	public static void setGoogleReaderAccount(String[] account) {
		// account must hold at least two entries: SID at index 0 and Auth at index 1. A null or
		// shorter array throws before anything is committed.
		getPrefs().edit()
				.putString(KEY_GOOGLE_READER_SID, account[0])
				.putString(KEY_GOOGLE_READER_AUTH, account[1])
				.commit();
	}

	/**
	 * Each tutorial flag defaults to true, so a tutorial keeps showing until its setter stores
	 * false.
	 */
	public static boolean showHomeTutorial() {
		return getPrefs().getBoolean(KEY_SHOW_HOME_TUTORIAL, true);
	}

	public static void setShowHomeTutorial(boolean show) {
		getPrefs().edit().putBoolean(KEY_SHOW_HOME_TUTORIAL, show).commit();
	}

	public static boolean showReadTutorial() {
		return getPrefs().getBoolean(KEY_SHOW_READ_TUTORIAL, true);
	}

	public static void setShowReadTutorial(boolean show) {
		getPrefs().edit().putBoolean(KEY_SHOW_READ_TUTORIAL, show).commit();
	}

	public static boolean showQRAddTutorial() {
		return getPrefs().getBoolean(KEY_SHOW_QR_ADD_TUTORIAL, true);
	}

	public static void setShowQRAddTutorial(boolean show) {
		getPrefs().edit().putBoolean(KEY_SHOW_QR_ADD_TUTORIAL, show).commit();
	}

	public static boolean showQRShareTutorial() {
		return getPrefs().getBoolean(KEY_SHOW_QR_SHARE_TUTORIAL, true);
	}

	public static void setShowQRShareTutorial(boolean show) {
		getPrefs().edit().putBoolean(KEY_SHOW_QR_SHARE_TUTORIAL, show).commit();
	}

	/**
	 * How many times the saved-article tutorial has been shown.
	 */
	public static int showSavedTutorialCount() {
		// Starts at 0. The setter stores whatever count it is given, so the caller does the
		// incrementing.
		return getPrefs().getInt(KEY_SHOW_SAVED_TUTORIAL_COUNT, 0);
	}

	public static void setShowSavedTutorialCount(int count) {
		getPrefs().edit().putInt(KEY_SHOW_SAVED_TUTORIAL_COUNT, count).commit();
	}

	/**
	 * Asks for confirmation before a link outside MiniWeb opens.
	 */
	public static boolean showOutMiniWebDomainWarning() {
		// This and the two feature switches below return constants and read no preference.
		return true;
	}

	public static boolean supportGoogleReader() {
		return true;
	}

	public static boolean supportP2PShare() {
		return true;
	}

	private static int getPremiumStatus() {
		// A missing status counts as free.
		return getPrefs().getInt(KEY_PREMIUM_STATUS, PREMIUM_STATUS_FREE);
	}

	/**
	 * True for any account the server reports as not free.
	 */
	public static boolean noChannelLimit() {
		// Any status above 0 lifts the limit: 1 or 2 give true, while 0 or a negative value gives
		// false.
		return getPremiumStatus() > PREMIUM_STATUS_FREE;
	}

	/**
	 * True for a 3HK VAS subscriber.
	 */
	public static boolean isThreeHKUser() {
		// Only the exact value 2 matches, so status 1 has no channel limit but is not a 3HK user.
		return getPremiumStatus() == PREMIUM_STATUS_THREE_HK;
	}
}
