/*
 * Plain holder for the current login. Only the facebookId setter changes its input, turning null
 * into "". The name and the password hash are stored exactly as given.
 */
package com.velrivik.android.data.type;

/**
 * The logged-in user. password is the MD5 hex of the password ("" for Facebook users);
 * facebookId is "" for other users and never null.
 */
public class User {
	private String userName;
	private String password;
	private String facebookId = "";

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getFacebookId() {
		return facebookId;
	}
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId == null ? "" : facebookId;
	}
}
