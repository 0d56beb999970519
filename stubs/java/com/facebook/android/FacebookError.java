// Stand-in for the Facebook Android SDK: an error answered by the Graph API. It is unchecked, as
// in the SDK, so callers may catch it whether or not a method declares it.
package com.facebook.android;

/**
 * Unlike the SDK's FacebookError, no error type or code is kept.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
