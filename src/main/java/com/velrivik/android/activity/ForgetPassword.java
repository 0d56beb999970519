/*
 * Asks the server to reset the password of an account typed as an email address or phone number.
 * The submit handler checks the input and then the connection state in order, showing a message
 * and stopping at the first failure, and only then starts a background task with the trimmed
 * account. That task records success or the server's error message in its own fields, which its
 * onPostExecute reads to show a confirmation dialog or the error.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.util.MiniWebUtilities;

public class ForgetPassword extends Activity {

	private EditText accountField;
	private Context mContext;
	private static Button submitButton;
	private static Button backButton;

	ProgressBar mProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		mContext = this;

		submitButton = (Button) findViewById(R.id.forgetpassword_button_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				accountField = (EditText) findViewById(R.id.username_info);
				// The field is read at tap time and trimmed, so leading or trailing spaces are
				// ignored and an entry of only spaces counts as empty.
				String account = accountField.getText().toString().trim();
				if (account.equals("")) {
					ShowMessage
							.commonMessage(
									ForgetPassword.this,
									getResources()
											.getString(
													R.string.forget_password_input_account));
				} else if ((!MiniWebUtilities.isValidEmail(account))
						&& (!MiniWebUtilities.isValidPhoneNumber(account))) {
					// An account that is neither a valid email nor a valid phone number gets the
					// same prompt as an empty one.
					ShowMessage
							.commonMessage(
									ForgetPassword.this,
									getResources()
											.getString(
													R.string.forget_password_input_account));
				} else if (MiniWebApplication.isOfflineMode()) {
					ShowMessage
							.commonMessage(
									ForgetPassword.this,
									getResources()
											.getString(
													R.string.offline_mode_constrain));
				} else if (!MiniWebApplication.isOnline()) {
					ShowMessage
							.commonMessage(
									ForgetPassword.this,
									getResources()
											.getString(
													R.string.no_connection));
				} else {

					// Request the password reset in the background
					AsyncTask<String, Void, Void> forgetpwdTask = new AsyncTask<String, Void, Void>() {
						// These fields carry the result from doInBackground to onPostExecute;
						// AsyncTask runs the two in that order, so onPostExecute sees the values
						// set in the background.
						String errMsg;
						boolean success = false;

						@Override
						protected Void doInBackground(String... params) {
							String accountName = params[0];
							ResponseData r = CommManager.getInstance()
									.resetPassword(accountName);
							if (r.isSuccess()) {
								this.success = true;
								this.errMsg = null;
							} else {
								this.success = false;
								// On failure the server's message is kept as is and shown by
								// onPostExecute.
								this.errMsg = r.getErrorMessage();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// Hide the progress bar
							if (mProgress.isShown()) {
								mProgress.setVisibility(View.GONE);
							}

							// Check the result and show a dialog or an error message
							if (this.success) {
								final AlertDialog alert = new AlertDialog.Builder(
										ForgetPassword.this).create();
								alert.setMessage(getResources().getString(
										R.string.new_password_sent));
								// The OK button has an empty listener, so the dialog just closes
								// and this screen stays open.
								alert.setButton(getResources().getString(R.string.ok),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}

										});
								alert.show();
							} else {
								ShowMessage.commonMessage(ForgetPassword.this,
										errMsg);
							}
						}

						@Override
						protected void onPreExecute() {
							// mProgress is found at the end of onCreate, before any tap can reach
							// this code.
							mProgress.setVisibility(View.VISIBLE);
						}
					};

					forgetpwdTask.execute(account);
				}
			}
		});

		backButton = (Button) findViewById(R.id.forgetpassword_button_home);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ForgetPassword.this.finish();
			}
		});

		mProgress = (ProgressBar) findViewById(R.id.loading_progressBar);
	}

}
