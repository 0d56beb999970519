// Stand-in for the Facebook Android SDK: the error type handed to DialogListener.onError. The
// stand-in's dialogs never fail, so nothing creates one.
package com.facebook.android;

/**
 * Unlike the SDK's DialogError, this stub has no message, error code or failing URL.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;
}
