/*
 * Lets the signed-in user change the password. onCreate wires the submit and back buttons.
 * changePassword checks the three fields and then starts ChangePasswordAsyncTask behind a progress
 * dialog. The task calls the server and updates the local user record, and onPostExecute closes
 * the dialog and then either finishes the screen or reports failure.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.type.User;
import com.velrivik.android.data.util.Md5;

/**
 * Changes the signed-in user's password. The server gets MD5 hashes of the old and new
 * passwords, and on success the stored user gets the new hash, which auto sign-in sends later.
 */
public class ChangePassword extends Activity {

	private EditText oldField, newField, retypeField;

	private Context mContext;
	/**
	 * Package-private so the inner task can dismiss it. It is set only when a request starts.
	 */
	ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		mContext = this;

		oldField = (EditText) findViewById(R.id.change_psd_old);
		newField = (EditText) findViewById(R.id.change_psd_new);
		retypeField = (EditText) findViewById(R.id.change_psd_new_2);

		findViewById(R.id.change_psd_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePassword();
			}
		});

		findViewById(R.id.change_psd_button_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangePassword.this.finish();
			}
		});
	}

	/**
	 * Checks in order: every field filled, the new password typed the same twice, not in
	 * offline mode, online. Only then is the request sent.
	 */
	private void changePassword() {
		// Trimmed, so spaces at either end are not part of the password: " abc " and "abc" send
		// the same hash.
		String oldPassword = oldField.getText().toString().trim();
		String newPassword = newField.getText().toString().trim();
		String retypePassword = retypeField.getText().toString().trim();

		if (oldPassword.equals("") || newPassword.equals("") || retypePassword.equals("")) {
			ShowMessage.commonMessage(this, getResources().getString(R.string.input_passwd));
		}
		else if (!newPassword.equals(retypePassword)) {
			ShowMessage.commonMessage(this, getResources().getString(R.string.confirm_passwd));
		}
		else if (MiniWebApplication.isOfflineMode()) {
			ShowMessage.commonMessage(this, getResources().getString(R.string.offline_mode_constrain));
		}
		else if (!MiniWebApplication.isOnline()) {
			ShowMessage.commonMessage(this, getResources().getString(R.string.no_connection));
		}
		else {
			mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.wait), true);
			// The old password goes first and the new one second; doInBackground reads them by
			// that index.
			new ChangePasswordAsyncTask().execute(oldPassword, newPassword);
		}
	}

	private class ChangePasswordAsyncTask extends AsyncTask<String, Void, Void> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
		 */
		boolean success = false;

		@Override
		protected Void doInBackground(String... params) {
			try {
				// getBytes uses the platform default charset, so non-ASCII passwords are hashed
				// from those bytes.
				String md5Old = Md5.getMD5(params[0].getBytes());
				String md5New = Md5.getMD5(params[1].getBytes());

				ResponseData result = CommManager.getInstance().changePassword(md5Old, md5New);

				// A server answer that is not a success leaves success false without throwing.
				if (result.isSuccess()) {
					User user = MiniWebApplication.MyDBHelper.getUser(MiniWebApplication.MyDB);
					// With no local user, the server change still counts as a success; only the
					// stored hash stays unchanged.
					if (user != null) {
						user.setPassword(md5New);
						MiniWebApplication.MyDBHelper.replaceUser(MiniWebApplication.MyDB, user);
					}
					success = true;
				}
			}
			catch (Exception e) {
				// Any failure, including a network or database error, leads to the fail message.
				e.printStackTrace();
				success = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (success) {
				ShowMessage.commonMessage(ChangePassword.this, getResources().getString(R.string.change_password_success));
				// The screen finishes only on success, so after a failure the typed fields remain
				// for another try.
				ChangePassword.this.finish();
			}
			else {
				ShowMessage.commonMessage(ChangePassword.this, getResources().getString(R.string.change_password_fail));
			}
		}
	}
}
