/*
 * Shows brief text messages to the user as Toasts.
 */
package com.velrivik.android.activity.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ShowMessage {

	/**
	 * Shows message as a short Toast on the main thread, so it may be called from any thread. A
	 * null or empty message shows nothing.
	 */
	public static void commonMessage(Context context, final String message) {
		if (context == null || message == null || message.length() == 0) {
			return;
		}
		// Uses the application context, so a posted toast does not hold on to an activity that may
		// be finishing.
		final Context appContext = context.getApplicationContext() != null
				? context.getApplicationContext() : context;
		Runnable show = new Runnable() {
			public void run() {
				Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			// Off the main thread, the Runnable is posted to a Handler on the main looper and runs
			// later.
			new Handler(Looper.getMainLooper()).post(show);
		}
	}
}
