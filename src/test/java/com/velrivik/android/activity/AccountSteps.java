/*
 * Shared steps through the account screens that the tests in this package use. They act through
 * views, dialogs and toasts as a user would, and they rely on AppHost to follow started activities
 * and pass results back. The home's latest load task (mTask) is the signal that a step's server
 * load is over. signIn chains the other steps in the order the screens demand: settings, the
 * account row, the form, the confirm dialog, the wait for SignIn to finish, and then the results
 * passed back to Setting and to the home.
 */
package com.velrivik.android.activity;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.velrivik.android.AppHost;
import com.velrivik.android.R;
import com.velrivik.android.data.util.Md5;

/**
 * What the account, setting and upgrade tests do as a user: open the home screen's settings and
 * their rows, fill in fields, answer dialogs, and wait for the home screen's server load.
 */
final class AccountSteps {

	private AccountSteps() {}

	/** Runs the action and waits for the server load it makes the home screen start. */
	static void reload(final ChannelHome home, Runnable action) {
		// The load task that already exists, taken before the action runs, so the wait below needs
		// a new task object to finish and not the old one that finished earlier.
		final AsyncTask<?, ?, ?> before = task(home);
		action.run();
		// If the action starts no new load, the task stays the same object and the wait times out
		// after AppHost's thirty seconds.
		AppHost.waitFor("the home screen's reload", () -> task(home) != before
				&& task(home).getStatus() == AsyncTask.Status.FINISHED);
	}

	/** The home screen's latest server load. */
	private static AsyncTask<?, ?, ?> task(ChannelHome home) {
		return home.mTask;
	}

	static Setting settings(ChannelHome home) {
		home.findViewById(R.id.button_setting).performClick();
		return (Setting) AppHost.follow(home);
	}

	/** Taps the settings row with this title, as its list does. */
	static void tap(Setting setting, String title) {
		// Looks the row up by its title rather than by position, so rows that appear only for a
		// guest or only for a signed-in user do not shift which row is tapped.
		ListView list = (ListView) setting.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Preference row = (Preference) list.getAdapter().getItem(i);
			// String.valueOf turns a row without a title into the text "null", so such a row only
			// matches a search for that text.
			if (title.equals(String.valueOf(row.getTitle()))) {
				// The position doubles as the id; no row view is passed, the same as a click that
				// comes only from the list.
				list.performItemClick(null, i, i);
				// A condition that already holds skips the loop and only drains the main looper
				// once, so what the click posted runs before the next step.
				AppHost.waitFor("the tap", () -> true);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Answers the latest dialog with its first (positive) button. */
	static void yes() {
		// Assumes the latest alert dialog has a positive button; on the sign-in flows this is the
		// confirmation asked for before the request is sent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor("the answer", () -> true);
	}

	/** The toast that the action shows, once it shows. */
	static String toast(Runnable action) {
		// Clears earlier toasts, so the wait only ends on a toast that this action shows.
		ShadowToast.reset();
		action.run();
		AppHost.waitFor("a message", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast().toString();
	}

	/** Waits until no progress dialog shows, i.e. the screen's request has been answered. */
	static void answered() {
		AppHost.waitFor("the answer", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Ends as soon as the latest dialog is not a ProgressDialog that is showing, which
			// includes the case of no dialog at all.
			return !(d instanceof ProgressDialog && d.isShowing());
		});
	}

	/**
	 * Signs in from the home screen's settings (the guest's "MiniWeb Account" row) and waits for
	 * the home screen to load the account's channels.
	 */
	static void signIn(final ChannelHome home, String email, String password) {
		final Setting setting = settings(home);
		tap(setting, "MiniWeb Account");
		// The account row starts SignIn for a result, so the results below travel back in reverse
		// order: SignIn to Setting, then Setting to the home.
		final SignIn signIn = (SignIn) AppHost.follow(setting);
		type(signIn, R.id.username_info, email);
		type(signIn, R.id.password_info, password);
		signIn.findViewById(R.id.signin_button_signin).performClick();
		// The form confirms before it sends; answering yes is what starts the sign-in request.
		yes();
		AppHost.waitFor("sign-in", signIn::isFinishing);
		AppHost.returnResult(setting, signIn);
		// Passing Setting's result to the home is what starts the home's reload, so it runs inside
		// reload, which waits until that load has finished.
		reload(home, () -> AppHost.returnResult(home, setting));
	}

	/** An account made on the server beforehand, as from another device; returns its session. */
	static String account(String email, String password, String... ccids) throws Exception {
		// The password goes to the server as the MD5 of its bytes, the same form in which the app
		// sends it; the session token is read from the answer's "token" field.
		String token = AppHost.call("signUpAndLogin.action?userCode=" + email + "&password="
				+ Md5.getMD5(password.getBytes())).getString("token");
		for (String ccid : ccids)
			AppHost.call("addChannel.action?ccid=" + ccid + "&requestID=" + token);
		return token;
	}
}
