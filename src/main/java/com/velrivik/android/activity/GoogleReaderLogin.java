/*
 * Collects a user name and password, signs in on a background task, and on success stores the
 * returned account array and opens GoogleReaderList in place of this screen. Sign-in starts from
 * the login button or the keyboard's Done action, both through signInGoogleReader, which checks
 * input and connectivity before starting the task.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.ResponseData;

public class GoogleReaderLogin extends Activity {
	private Context mContext;
	private static Button backButton;
	private static Button loginButton;
	private EditText username;
	private EditText password;
	private ProgressDialog mProgress;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_reader_login);
		
		this.mContext = this;
		
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		loginButton = (Button) findViewById(R.id.login_btn);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signInGoogleReader();
			}

		});

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		
		password.setOnEditorActionListener(new EditText.OnEditorActionListener() {
    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    			if(actionId == EditorInfo.IME_ACTION_DONE)
    				signInGoogleReader();
    			// Returning false lets the keyboard's default handling of the action still run
    			// after sign-in starts.
    			return false;
    		}
		});
	}
	
	private void signInGoogleReader(){
		String inUserName = username.getText().toString().trim();
		String inPassword = password.getText().toString().trim();
		boolean isNullName = inUserName.equals("");
		boolean isNullPassword = inPassword.equals("");
		// Both fields must be non-blank after trimming; offline mode is then checked before
		// connectivity, and the task starts only when every check passes.
		if(isNullName || isNullPassword){
			ShowMessage.commonMessage(this, getResources().getString(R.string.input_passwd));
		}else{
			if (MiniWebApplication.isOfflineMode()) {
				ShowMessage.commonMessage(mContext, getResources().getString(R.string.offline_mode_constrain));
			} else {
				if (!MiniWebApplication.isOnline())
					ShowMessage.commonMessage(mContext, getResources().getString(R.string.no_connection));
				else 
					new GoogleReaderLoginAsyncTask().execute();
			}
		}
	}

	private class GoogleReaderLoginAsyncTask extends AsyncTask<Void, Void, Void> {

		boolean success = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = ProgressDialog.show(mContext, "", mContext.getString(R.string.wait), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The fields are read again here rather than passed in, so whatever they hold when
				// the task runs is what gets sent.
				String userNameStr = username.getText().toString().trim();
				String passwordStr = password.getText().toString().trim();
				ResponseData result = CommManager.getInstance().googleReaderLogin(userNameStr,passwordStr);
				if (result.isSuccess()) {
					String[] account_info = (String[])result.getResponse();
					// This array becomes the account that GoogleReaderList later reads as sid and
					// auth.
					MiniWebApplication.setGoogleReaderAccount(account_info);
					success = true;
				}
			} catch (Exception e) {
				// A failed response or any exception leaves success false, which leads to the auth
				// failure message.
				success = false;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			if (success) {
				Intent intent = new Intent(GoogleReaderLogin.this, GoogleReaderList.class);
				startActivity(intent);
				// finish() removes login from the back stack, so Back from the list does not
				// return here.
				finish();
			}else
				ShowMessage.commonMessage(mContext, getResources().getString(R.string.auth_fail));
			mProgress.dismiss();
		}

	}
	
}
