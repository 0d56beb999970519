/*
 * Keeps one static, process-wide list of AuthListener objects and passes each login outcome to
 * them in the order they were added. Callers register with addAuthListener, and the code that
 * finishes authorization calls onLoginSuccess or onLoginError.
 */
package com.velrivik.android.component.facebook;

import java.util.LinkedList;

/**
 * Hands the outcome of a Facebook authorization to the registered listeners.
 */
public class SessionEvents {

	/**
	 * Static, so listeners stay registered until clearAuthListener, and a listener added twice is
	 * called twice.
	 */
	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void clearAuthListener() {
		mAuthListeners.clear();
	}

	public static void onLoginSuccess() {
		// Looping over a copy lets a listener add or clear listeners inside its callback without a
		// ConcurrentModificationException.
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners)) {
			listener.onAuthFail(error);
		}
	}

	public static interface AuthListener {

		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {

		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
