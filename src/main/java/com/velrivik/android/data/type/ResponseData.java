/*
 * A new object reads as failed, with message "" and a null payload, until its setters are called.
 * The payload's type depends on the call, so readers cast it, as syncWithServer does.
 */
package com.velrivik.android.data.type;

/**
 * Result of a server call: whether it succeeded, the error message otherwise, and the payload.
 */
public class ResponseData {
	private boolean success = false;
	private String errorMessage = "";
	private Object response;

	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public Object getResponse() {
		return response;
	}
	public void setResponse(Object response) {
		this.response = response;
	}
}
