/*
 * Runs the email sign-in screen. It checks the typed email and password, asks the user to confirm,
 * and then runs SignInAsyncTask. That task sends an MD5 hash of the password to the server. On
 * success it stores the user locally, resets the app-wide tutorial and account flags, and closes
 * the screen with RESULT_OK. The static home field always points at the most recently created
 * instance, so a task started before a rotation closes the screen that replaced the one that
 * started it. A sign-up started from here with request code 8 that ends with RESULT_OK closes this
 * screen too, passing on SignUp's result intent. The Facebook login button is wired in onCreate
 * and again in onResume, because SignUp rewires it.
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.component.facebook.LoginButton;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.type.User;
import com.velrivik.android.data.util.Md5;

public class SignIn extends Activity {
	/**
	 * Set in every onCreate and cleared in onDestroy only while it still refers to the instance
	 * being destroyed; SignInAsyncTask.onPostExecute reads it to decide which screen to close.
	 */
	public static SignIn home = null;
    private Button forgetPasswordButton;
    private Button homeButton;
    private Button signUpButton;
    private Button signInButton;
    private LoginButton facebookSignInButton;
    private ButtonListener buttonListener;
    private Context  mContext;
    /**
     * Created only when the user confirms sign-in; dismissed by the task when it finishes or by
     * onDestroy.
     */
    ProgressDialog   mProgressDialog;

    private EditText userNameField, passwordField;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin);
        mContext = this;
        
        /*
		 * Pan the window so the focused EditText stays visible above the soft keyboard
		 */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        // display alert message if any
        String msg = null;
        // A plain launch carries no extras, so msg stays null and no alert is shown.
        if (getIntent().getExtras() != null) {
            msg = getIntent().getExtras().getString("displayMessage");
        }

        // Each new instance overwrites the reference, so after a rotation a running task reaches
        // the new screen rather than the destroyed one.
        SignIn.home = this;

        buttonListener = new ButtonListener();
        signInButton = (Button) findViewById(R.id.signin_button_signin);
        signInButton.setOnClickListener(buttonListener);

        signUpButton = (Button) findViewById(R.id.signin_button_signup);
        signUpButton.setOnClickListener(buttonListener);

        forgetPasswordButton = (Button) findViewById(R.id.signin_button_forgetpassword);
        forgetPasswordButton.setOnClickListener(buttonListener);

        facebookSignInButton = (LoginButton) findViewById(R.id.signin_button_facebook);
        // The same Facebook object is given to the login button and later gets every activity
        // result in onActivityResult, so both must stay this one instance.
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        facebookSignInButton.init(this, mFacebook);
        
        homeButton = (Button) findViewById(R.id.signin_button_home);
        homeButton.setOnClickListener(buttonListener);

        // Initialize input email, password
        userNameField = (EditText) findViewById(R.id.username_info);
        passwordField = (EditText) findViewById(R.id.password_info);
        // Pressing "done" on the password keyboard takes the same path as the sign-in button;
        // returning false means the event is not consumed.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME "done" action
                if(actionId == EditorInfo.IME_ACTION_DONE){
                	signInMiniWeb();
                }
                return false;
            }
        });

        // pop up the warning dialog if there is any one
        if (msg != null) {
            // Shown once per creation, only when the launching intent carried a displayMessage
            // extra; OK just closes it.
            final AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setMessage(msg);
            alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	alert.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Compares the clicked view by identity with the button fields, so it only reacts to the four
     * buttons wired in onCreate.
     */
    private class ButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            if (view == signInButton) {
            	signInMiniWeb();
            }
            else if (view == signUpButton) {
                Intent intent = new Intent(SignIn.this, SignUp.class);
                intent.putExtra("caller", "signin");
                // Request code 8 is the value onActivityResult checks to recognise a finished
                // sign-up.
                startActivityForResult(intent, 8);
            }
            else if (view == forgetPasswordButton) {
                Intent intent = new Intent(SignIn.this, ForgetPassword.class);
                startActivity(intent);
            }
            else if (view == homeButton) {
            	SignIn.this.finish();
            }
        }
    }

    private Facebook mFacebook;
    /**
     * @brief called to authenticate with email and password
     */
    private void signInMiniWeb(){
        // Both values are trimmed, so a field holding only spaces counts as empty and shows the
        // input_passwd message instead of contacting the server.
        String inUserName = userNameField.getText().toString().trim();
        String inPassword = passwordField.getText().toString().trim();
        if(inUserName.equals("") || inPassword.equals("")){
        	ShowMessage.commonMessage(SignIn.this, getResources().getString(R.string.input_passwd));
        }
        else{
            // Connectivity is checked before the confirmation dialog, so an offline user never
            // sees the dialog and only gets the no_connection message.
            if (MiniWebApplication.isOnline()) {
            	final AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setMessage(getResources().getString(R.string.alert_login));
                alert.setButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alert.dismiss();
    							// The progress dialog is assigned before the task starts because
    							// onPostExecute calls isShowing on it without a null check.
    							mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.wait),
    		                            true);
    							new SignInAsyncTask().execute();
                            }
                });
                // "No" only closes the dialog; the typed fields stay as they are for another try.
                alert.setButton2(getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
								alert.dismiss();
                            }
                });
                alert.show();
            }
            else {
            	ShowMessage.commonMessage(this, getResources().getString(R.string.no_connection));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Every result is given to the Facebook object first, whatever its request code, so its
        // login flow can finish when it started the child activity.
        mFacebook.authorizeCallback(requestCode, resultCode, data);

        // a successful sign up also completes the sign in
        if (requestCode == 8
			    && resultCode == RESULT_OK) {
			quit(true, data);
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SignUp's button takes the Facebook listener over; take it back on return
        facebookSignInButton.init(this, mFacebook);
    }

    /**
     * Maps success to RESULT_OK or RESULT_CANCELED and finishes; called by this screen's task and
     * by onActivityResult.
     */
    public void quit(boolean success, Intent i) {
		setResult(success ? RESULT_OK : RESULT_CANCELED, i);
		finish();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a sign-in still running hands its result to the screen that replaces this one, if any
        if (SignIn.home == this) {
            SignIn.home = null;
        }
        // An open progress dialog is dismissed with its activity so it does not outlive the
        // destroyed window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The success and errorMsg fields are written in doInBackground on the worker thread and read
     * in onPostExecute on the UI thread.
     */
    private class SignInAsyncTask extends AsyncTask<Object, Object, Object> {
        String errorMsg;
		boolean success = false;

		@Override
		protected Object doInBackground(Object... params) {
            try {
                // The fields are read again here rather than passed in, so the values sent are
                // whatever the fields hold when the task runs.
                String userId = userNameField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();

                // generate a MD5 for persistence
                String MD5Password = Md5.getMD5(password.getBytes());
                // Mode 2 is used for sign-in; SignUp makes the same call with mode 1.
                ResponseData token = CommManager.getInstance()
                            .performNormalAccountTransfer(userId, MD5Password, 2);

                if (token.isSuccess()) {
            		User newUser = new User();
            		newUser.setUserName(userId);
        			newUser.setPassword(MD5Password);
        			newUser.setFacebookId("");
            		// The stored user has an empty Facebook id, and replaceUser writes it over any
            		// earlier record as the call's name implies.
            		MiniWebApplication.MyDBHelper.replaceUser(MiniWebApplication.MyDB, newUser);

                    // A new sign-in resets every tutorial flag to show again, the saved-tutorial
                    // count to 0 and the note version to 0.
                    MiniWebApplication.setShowHomeTutorial(true);
                    MiniWebApplication.setShowReadTutorial(true);
                    MiniWebApplication.setShowSavedTutorialCount(0);
                    MiniWebApplication.setShowQRAddTutorial(true);
                    MiniWebApplication.setShowQRShareTutorial(true);

                    MiniWebApplication.setIsGuest(false);

                    MiniWebApplication.setUserName(userId);
                    MiniWebApplication.setNoteVersion(0);

					success = true;
				}
				else {
					success = false;
					errorMsg = token.getErrorMessage();
				}
            }
            catch (Exception e) {
				success = false;
				errorMsg = SignIn.this.getResources().getString(R.string.server_connection_fail);
            }
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (success) {
				// after a rotation this is the screen that replaced the one that sent it
				if (SignIn.home != null) {
					SignIn.home.quit(true, new Intent().putExtra("event", "SignIn"));
				}
			}
			else {
                // The server's error text, or the connection-failure text, is shown on the
                // instance that started the task.
                ShowMessage.commonMessage(SignIn.this, errorMsg);
			}

			// The dialog is dismissed only after the result has been handled.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
}
