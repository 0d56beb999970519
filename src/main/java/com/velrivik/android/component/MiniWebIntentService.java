/*
 * Provides a common IntentService base; the name passed in is handed to IntentService for its
 * worker thread.
 */
package com.velrivik.android.component;

import android.app.IntentService;

/**
 * Base of the app's background services: intents are handled one at a time on a worker thread.
 */
public abstract class MiniWebIntentService extends IntentService {

	public MiniWebIntentService(String name) {
		super(name);
	}
}
