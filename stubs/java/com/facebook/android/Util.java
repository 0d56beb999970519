// Stand-in for the Facebook Android SDK: parses the JSON that Facebook.request answers.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * Parses a Graph API answer. An answer carrying an "error" object is thrown as a
	 * FacebookError with that error's message.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// Unlike the SDK's parseJson, plain "true" or "false" answers aren't handled here.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.optString("message"));
		}
		return json;
	}
}
