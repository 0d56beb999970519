/*
 * Lets a user upgrade their account in two steps: they enter an email or phone number to have a
 * verification code sent, then enter the numeric code to finish the upgrade. onCreate wires the
 * buttons and the keyboard Done actions to requestVerificationCode and upgrade, and starts
 * LoadDescriptionAsyncTask to fill the description text. Each of these first checks its input,
 * then offline mode, then connectivity, and only then starts an AsyncTask that calls CommManager
 * off the main thread and reports the outcome in a dialog. The three tasks share mProgress, which
 * each sets in onPreExecute and dismisses in onPostExecute.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.velrivik.android.component.google.Analytics;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.util.MiniWebUtilities;

public class VASSubscription extends Activity {
	private Button backButton, getAuthenCodeButton, submitAuthenCodeButton;
	private EditText accountInput, authenCodeInput;
	private Context mContext;
	/**
	 * Wait dialog shared by all three tasks; it refers only to the most recently shown one, so a
	 * finishing task dismisses whichever dialog is current at that moment.
	 */
	private android.app.ProgressDialog mProgress;	
	private TextView tcButton, vasDescText;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vas);
		
		// Used by the tasks' onPreExecute as the context for the wait dialog.
		mContext = this;
		
		backButton = (Button) findViewById(R.id.upgrade_button_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		getAuthenCodeButton = (Button) findViewById(R.id.upgrade_button_get_code);
		getAuthenCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestVerificationCode();
			}
		});

		submitAuthenCodeButton = (Button) findViewById(R.id.upgrade_button_upgrade);
		submitAuthenCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				upgrade();
			}
		});

		accountInput = (EditText) findViewById(R.id.upgrade_account);
		accountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Returning false leaves the event unconsumed, so the keyboard's own Done handling
				// still runs after the code request starts.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					requestVerificationCode();
				}
				return false;
			}
		});
		
		authenCodeInput = (EditText) findViewById(R.id.upgrade_vericode);
		authenCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Done on the code field goes straight to upgrade, the same as the upgrade button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					upgrade();
				}
				return false;
			}
		});
		
		tcButton = (TextView) findViewById(R.id.tc);
		tcButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the terms page in ChannelOpenOnWeb, passing its URL and title as the url
				// and title extras.
				Intent intent = new Intent();
				intent.putExtra("url", getResources().getString(R.string.tc_url));
				intent.putExtra("title", getResources().getString(R.string.t_and_c));
		        intent.setClass(VASSubscription.this, ChannelOpenOnWeb.class);
		        startActivity(intent);
			}
		});
		
		vasDescText = (TextView) findViewById(R.id.description);
		
		// Offline mode is checked before connectivity, so a user in offline mode sees that message
		// even when a network is present; the description loads only when both checks pass.
		if (MiniWebApplication.isOfflineMode()) {
			ShowMessage.commonMessage(this,
					getResources().getString(R.string.offline_mode_constrain));
		} else if (!MiniWebApplication.isOnline()) {
			ShowMessage.commonMessage(this,
					getResources().getString(R.string.no_connection));
		} else {
			new LoadDescriptionAsyncTask().execute();
		}
	}
	
	/**
	 * Validates the trimmed account and then starts GetVerificationAsyncTask with it. Blank input
	 * and input that is neither a valid email nor a valid phone number both get the same
	 * input_account prompt, and only valid input goes on to the offline and connectivity checks.
	 */
	private void requestVerificationCode() {
		String account = accountInput.getText().toString().trim();
		if (account.equals("")) {
			ShowMessage.commonMessage(this, getResources()
					.getString(R.string.input_account));
		} else if (!MiniWebUtilities.isValidEmail(account) && !MiniWebUtilities.isValidPhoneNumber(account)) {
			ShowMessage.commonMessage(this, getResources()
					.getString(R.string.input_account));
		} else if (MiniWebApplication.isOfflineMode()) {
			ShowMessage.commonMessage(this,
					getResources().getString(R.string.offline_mode_constrain));
		} else if (!MiniWebApplication.isOnline()) {
			ShowMessage.commonMessage(this, getResources()
					.getString(R.string.no_connection));
		} else {
			new GetVerificationAsyncTask().execute(account);
		}
	}

	/**
	 * Validates the code and then asks for confirmation. Confirm dismisses the dialog and calls
	 * upgrade, which validates the code again before sending it, while Cancel only dismisses.
	 */
	private void confirmToUpgrade() {
		String verificationCode = authenCodeInput.getText().toString().trim();
		if (!MiniWebUtilities.isValidNumeric(verificationCode)) {
			ShowMessage.commonMessage(this, getResources()
					.getString(R.string.input_verification_code));
		} else {
			final AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setMessage(getResources()
					.getString(R.string.confirm_to_upgrade));
			alert.setButton(getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alert.dismiss();
							upgrade();
						}
					});
			alert.setButton2(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alert.dismiss();
						}
					});
			alert.show();
		}
	}

	/**
	 * The code must pass isValidNumeric before the offline and connectivity checks. This mirrors
	 * the order in requestVerificationCode.
	 */
	private void upgrade() {
		String verificationCode = authenCodeInput.getText().toString().trim();
		if (!MiniWebUtilities.isValidNumeric(verificationCode)) {
			ShowMessage.commonMessage(this, getResources()
					.getString(R.string.input_verification_code));
		} else if (MiniWebApplication.isOfflineMode()) {
			ShowMessage.commonMessage(this,
					getResources().getString(R.string.offline_mode_constrain));
		} else if (!MiniWebApplication.isOnline()) {
			ShowMessage.commonMessage(this, getResources()
					.getString(R.string.no_connection));
		} else {
			new UpgradeAsyncTask().execute(verificationCode);
		}
	}

	/**
	 * Returns RESULT_OK or RESULT_CANCELED with the given intent to whoever started this activity,
	 * then closes it; the success dialog calls it with an empty intent.
	 */
	private void quit(boolean success, Intent i) {
		setResult(success ? RESULT_OK : RESULT_CANCELED, i);
		finish();
	}
	
	/**
	 * Sends the verification code to CommManager.upgradeAccount. success and message are written
	 * in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread after
	 * the background work ends.
	 */
	private class UpgradeAsyncTask extends AsyncTask<String, Void, Void> {
		boolean success = false;
		String message = null;

		@Override
        protected void onPreExecute() {
            mProgress = ProgressDialog.show(mContext, "", mContext.getString(R.string.wait), true);
		}
		
		protected Void doInBackground(String... params) {
			Analytics.getInstance().trackUserUpgrade(MiniWebApplication.getUserName());
			String code = params[0];
			ResponseData token;
			try {
				token = CommManager.getInstance()
						.upgradeAccount(code);
				if (token.isSuccess()) {
					success = true;
					// On success the static ChannelHome.home is flagged as updated, but only when
					// an instance is set.
					if (ChannelHome.home != null) {
						ChannelHome.home.isUpdated = true;
					}
					message = token.getErrorMessage();
				} else {
					success = false;
					message = token.getErrorMessage();
				}
			} catch (Exception e) {
				success = false;
				message = getResources().getString(
						R.string.network_error);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mProgress.isShowing()) {
                mProgress.dismiss();
            }
			
			// Only OK on the success dialog ends the activity, with RESULT_OK; on failure the user
			// stays on this screen with the message shown.
			if (success) {
				final AlertDialog alert = new AlertDialog.Builder(VASSubscription.this).create();
				alert.setMessage(getResources().getString(R.string.upgrade_success));
				alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alert.dismiss();
		        		quit(true, new Intent());
					}
				});
				alert.show();
			} else {
				ShowMessage.commonMessage(VASSubscription.this, message);
			}
		}
	}

	/**
	 * Asks CommManager to send a verification code to the account. The account is kept in a field
	 * because onPostExecute needs it after the input field has been cleared.
	 */
	private class GetVerificationAsyncTask extends AsyncTask<String, Void, Void> {
		String account, message = null;
		boolean success = false;
		
		@Override
        protected void onPreExecute() {
            mProgress = ProgressDialog.show(mContext, "", mContext.getString(R.string.wait), true);
		}

		protected Void doInBackground(String... params) {
			Analytics.getInstance().trackUserUpgrade(MiniWebApplication.getUserName());
			account = params[0];
			ResponseData token;
			try {
				token = CommManager.getInstance()
						.getVerificationCode(account);
				if (token.isSuccess()) {
					success = true;
				} else {
					success = false;
				}
				// The server message is stored on both outcomes but shown only on failure.
				message = token.getErrorMessage();
			} catch (Exception e) {
				success = false;
                message  = getResources().getString(
                        R.string.network_error);
            }
            return null;
        }

		@Override
		protected void onPostExecute(Void result) {
			if (mProgress.isShowing()) {
                mProgress.dismiss();
            }
            
            if (success) {
    			// Clearing the field means that a second request needs the account typed in again.
    			accountInput.setText("");
            	
    			final AlertDialog alert = new AlertDialog.Builder(VASSubscription.this).create();
    			// Checks the account again to choose the email or phone wording, and formats the
    			// string with the account so the dialog names where the code was sent.
    			alert.setMessage(getResources().getString(MiniWebUtilities.isValidEmail(account) ? R.string.wait_for_verification_code_email : R.string.wait_for_verification_code_phone, account));
    			alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					alert.dismiss();
    				}
    			});
    			alert.show();
			} else {
	            ShowMessage.commonMessage(VASSubscription.this, message);
			} 
        }
	}
	
	/**
	 * Fetches the subscription description text and returns null when the response is not a
	 * success, so that onPostExecute can fall back.
	 */
	private class LoadDescriptionAsyncTask extends AsyncTask<Void, Void, String> {
		@Override
        protected void onPreExecute() {
			super.onPreExecute();
            mProgress = ProgressDialog.show(mContext, "", mContext.getString(R.string.wait), true);
		}

		@Override
		protected String doInBackground(Void... params) {
			String desc = null;
			ResponseData responseData = CommManager.getInstance().retrieveVASDescription();
			if (responseData.isSuccess()) {
				desc = (String) responseData.getResponse();
			}
            
            return desc;
		}			

		@Override
		protected void onPostExecute(String desc) {
			// A null result shows fail_to_load in the description and the no_connection message,
			// whatever the actual cause of the failure.
			if (desc != null) {
				vasDescText.setText(desc);
			} else {
				vasDescText.setText(R.string.fail_to_load);
	            ShowMessage.commonMessage(VASSubscription.this, getResources().getString(
	                    R.string.no_connection));
			}
			
			
			mProgress.dismiss();
        }
	}

}
