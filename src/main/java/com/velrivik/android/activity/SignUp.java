/*
 * Runs the email sign-up screen. It checks that the email and both password fields are filled,
 * match and hold a valid email. It then runs SignUpAsyncTask, which registers the MD5-hashed
 * password with the server in mode 1 and, on success, stores the user and resets the same app-wide
 * flags as sign-in. The static home field lets a task started before a rotation close the
 * replacement screen with RESULT_OK. SignIn starts this screen with request code 8 and finishes
 * itself when that result arrives. The back button finishes without a result, which reaches the
 * caller as RESULT_CANCELED.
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
import com.velrivik.android.data.util.MiniWebUtilities;

/**
 * @brief an activity to handle email sign up
 */
public class SignUp extends Activity {

    // the screen on show; a rotation replaces it while a sign-up may still be running
    private static SignUp home = null;
    private Button backButton;
    private Button submitButton;
    private LoginButton facebookButton;
    
    private EditText userNameField, passwordField, confirmField;
    
    private ButtonListener buttonListener;
    
    private Context mContext;
	ProgressDialog   mProgressDialog;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Set before anything else, so the newest instance is the one a running task closes;
        // onDestroy clears it only while it still refers to that instance.
        SignUp.home = this;
        
        /*
		 * Pan the window so the focused EditText stays visible above the soft keyboard
		 */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Only the value "publicHome" changes the back button's image to the home icon; SignIn
		// passes "signin", so the default image stays.
		String caller = null;
        if(getIntent().getExtras() != null){
            caller = getIntent().getExtras().getString("caller");
        }

        setContentView(R.layout.signup);
        submitButton = (Button) findViewById(R.id.signup_back_to_signin_button_submit);
        backButton = (Button) findViewById(R.id.signup_back_to_signin_button_back);
        facebookButton = (LoginButton)findViewById(R.id.signup_back_to_signin_button_facebook);

        if(caller != null && caller.equalsIgnoreCase("publicHome"))
        	backButton.setBackgroundResource(R.drawable.icon_home);

        buttonListener = new ButtonListener();
        // Initialize input email, password
        userNameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);

        confirmField = (EditText) findViewById(R.id.pwd_confirm);
        // "Done" on the confirm field runs the same checks as the submit button; returning false
        // means the event is not consumed.
        confirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME "done" action
                if(actionId == EditorInfo.IME_ACTION_DONE){
                	signUpMiniWeb();
                }
                return false;
            }
        });
        
        submitButton.setOnClickListener(buttonListener);
        
        // Finishing with no setResult returns RESULT_CANCELED, so a waiting SignIn stays open.
        backButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				SignUp.this.finish();
			}
		});
        
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        // The Facebook login button is wired to this screen's Facebook object; SignIn rewires its
        // own button in onResume when this screen closes.
        facebookButton.init(this, mFacebook);

        TextView agreeTc = (TextView) findViewById(R.id.agree_tc);
        // Tapping the terms text opens ChannelOpenOnWeb with url and title extras.
        agreeTc.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              Intent intent = new Intent();
              intent.putExtra("url", "http://app.example/m/terms.jsp");
              intent.putExtra("title", SignUp.this.getResources().getString(R.string.term));
              intent.setClass(SignUp.this, ChannelOpenOnWeb.class);
              startActivity(intent);
          }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (SignUp.home == this) {
            SignUp.home = null;
        }
        // An open progress dialog is dismissed together with its activity so it does not outlive
        // the window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
	     Intent data) {
		// Results are only passed to the Facebook object; this screen starts no child activity
		// that it checks itself.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

	/**
	 * RESULT_OK with the event intent is what SignIn's onActivityResult (request 8) waits for
	 * before it closes itself.
	 */
	public void quit(boolean success, Intent i) {
		setResult(success ? RESULT_OK : RESULT_CANCELED, i);
        finish();
    }

    private Facebook mFacebook;

    /**
     * Attached only to the submit button, so it runs the sign-up checks without checking which
     * view was clicked.
     */
    private class ButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            signUpMiniWeb();
        }
    }

    /**
     * @brief called to sign up with email and password
     */
    private void signUpMiniWeb(){
        String userId = userNameField.getText().toString().trim(); 
        String password = passwordField.getText().toString().trim(); 
        String confirmPassword = confirmField.getText().toString().trim();
        if(userId.equals("") || password.equals("") || confirmPassword.equals("")){
        	ShowMessage.commonMessage(SignUp.this, getResources().getString(R.string.input_passwd));
        }
        else if(!password.equals(confirmPassword)){
        	ShowMessage.commonMessage(SignUp.this, getResources().getString(R.string.confirm_passwd));
        }
        else if(!MiniWebUtilities.isValidEmail(userId)){
        	ShowMessage.commonMessage(SignUp.this, getResources().getString(R.string.input_email_as_account));
        }
        else {
            // Unlike sign-in there is no confirmation dialog; the progress dialog and task start
            // right away when online.
            if (MiniWebApplication.isOnline()) {
    			mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.wait),
                        true);
    			new SignUpAsyncTask().execute();
            }
            else {
            	ShowMessage.commonMessage(SignUp.this, getResources().getString(R.string.no_connection));
            }
        }
    }

    private class SignUpAsyncTask extends AsyncTask<Object, Object, Object> {
        String errorMsg;
		boolean success = false;

		@Override
		protected Object doInBackground(Object... params) {
            try {
                // The fields are read again on the worker thread, so the values sent are what they
                // hold when the task runs.
                String userId = userNameField.getText().toString().trim(); 
                String password = passwordField.getText().toString().trim(); 

                String MD5Password = Md5.getMD5(password.getBytes());

                // Mode 1 registers a new account; SignIn makes the same call with mode 2.
                ResponseData token = CommManager.getInstance()
                            .performNormalAccountTransfer(userId, MD5Password, 1);

                if (token.isSuccess()) {
            		User newUser = new User();
            		newUser.setUserName(userId);
        			newUser.setPassword(MD5Password);
        			newUser.setFacebookId("");
            		// On success the account is stored with an empty Facebook id, and the tutorial
            		// flags, saved count, guest flag, user name and note version are set as in
            		// sign-in.
            		MiniWebApplication.MyDBHelper.replaceUser(MiniWebApplication.MyDB, newUser);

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
				errorMsg = SignUp.this.getResources().getString(R.string.server_connection_fail);
            }
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Unlike SignIn, the dialog is dismissed before the result is handled; it relies on
			// mProgressDialog having been set by signUpMiniWeb.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (success) {
                // The success message is shown, then the live screen (if any) closes with
                // event=SignUp, which SignIn forwards as its own result.
                ShowMessage.commonMessage(SignUp.this, SignUp.this.getResources().getString(R.string.reg_success));
				if (SignUp.home != null) {
					SignUp.home.quit(true, new Intent().putExtra("event", "SignUp"));
				}
			}
			else {
                ShowMessage.commonMessage(SignUp.this, errorMsg);
			}
		}
	}
        
}
