/*
 * A button that signs the user in with Facebook and then registers that Facebook account with the
 * app's server. init must be called first: it stores the activity and Facebook object, registers a
 * session listener with SessionEvents and installs the click handler. A click either opens the
 * Facebook authorize dialog or, when a valid session already exists, starts FacebookLoginAsyncTask
 * directly. LoginDialogListener reports dialog success to SessionEvents, and SessionListener,
 * registered there by init, starts the same task from onAuthSucceed. The task fetches the profile,
 * saves a Session, calls the account transfer on the server, and on success stores the user
 * locally and closes the host SignIn or SignUp screen.
 */
package com.velrivik.android.component.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.velrivik.android.Constants;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.SignIn;
import com.velrivik.android.activity.SignUp;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.type.User;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginButton extends Button {
	
	private Activity mActivity;
	private Facebook mFb;
	private ProgressDialog mProgressDialog;
	private SessionListener mSessionListener;
	
	private String LOG_TAG = "facebook_loginButton";
	
	public LoginButton(Context context) {
		super(context);
		// The context is kept so that the task can show its progress dialog and read the wait
		// string.
		mContext = context;
	}
	
	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	private Context mContext;
	
	/**
	 * Must run before the button is clicked, because the click handler and the task read mFb and
	 * mActivity.
	 */
	public void init(Activity a, Facebook fb) {
		mActivity = a;
		mFb = fb;
        mSessionListener = new SessionListener();
        
        // Clears the auth listeners held by SessionEvents before registering this button's own
        // listener.
        SessionEvents.clearAuthListener();
        SessionEvents.addAuthListener(mSessionListener);
        
		setOnClickListener(new ButtonOnClickListener());
	}
	
	private final class ButtonOnClickListener implements OnClickListener {
		public void onClick(View v) {
			// Without a valid session the user goes through the Facebook authorize dialog first,
			// and the task is started later from onAuthSucceed.
			if (!mFb.isSessionValid()) {
				mFb.authorize(mActivity, Constants.FACEBOOK_PERMISSIONS, new LoginDialogListener());
			} else {
				new FacebookLoginAsyncTask().execute();
			}
		}
	}
	
    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
        public void onAuthSucceed() {
        	new FacebookLoginAsyncTask().execute();
        }

        public void onAuthFail(String error) {
        }
        
        public void onLogoutBegin() {
        }
        
        public void onLogoutFinish() {
        }
    }
	
    private final class LoginDialogListener implements Facebook.DialogListener {
        /**
         * Success is reported through SessionEvents rather than by starting the task here, so the
         * task is reached through SessionListener.
         */
        public void onComplete(Bundle values) {
            SessionEvents.onLoginSuccess();
        }
        
        public void onFacebookError(FacebookError error) {
        }
        
        public void onError(DialogError error) {
        }
        
        public void onCancel() {
            SessionEvents.onLoginError("Action Canceled");
        }
    }
	
    /**
     * Ends the host screen with a result Intent whose "event" extra names the screen that
     * finished; for any other activity type nothing happens.
     */
    private void closeFacebook() {
		if (mActivity instanceof SignIn) {
			SignIn activity = (SignIn) mActivity;
			activity.quit(true, new Intent().putExtra("event", "SignIn"));
		} else if (mActivity instanceof SignUp) {
			SignUp activity = (SignUp) mActivity;
			activity.quit(true, new Intent().putExtra("event", "SignUp"));
		}
    }

    private class FacebookLoginAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	
		protected void onPreExecute() {
			// Any exception while showing the dialog is ignored; onPostExecute checks
			// mProgressDialog for null before dismissing it.
			try {
				mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.wait), true);
			} catch (Exception e) {}
		}

    	protected Boolean doInBackground(Void... params) {
    		// The direction sent to the server is 2 from SignIn, 1 from SignUp and 0 from any
    		// other activity.
    		int direction = 0;
    		if (mActivity instanceof SignIn) {
    			direction = 2;
    		} else if (mActivity instanceof SignUp) {
    			direction = 1;
    		}    		
            try {
				String response = mFb.request("/me");
				JSONObject jsonObject = Util.parseJson(response);
				// optString returns a default value instead of throwing when the profile lacks a
				// field.
				String fb_id = jsonObject.optString("id");
				String name = jsonObject.optString("name");
				String email = jsonObject.optString("email");
				String token = mFb.getAccessToken();
				
				// The Session is saved before the server transfer, so it is stored even when the
				// transfer fails.
				Session s = new Session(mFb, fb_id, name, email);
	    		Context appContext = mActivity.getApplicationContext();
	    		s.save(appContext);

	    		CommManager net = new CommManager(appContext);
	    		ResponseData transferResponse = net.performFBAccountTransfer(email, fb_id, name, token, direction);
				// Only a successful transfer stores the user and resets the tutorial flags, user
				// name, note version and guest flag; any other outcome falls through to return
				// false.
				if (transferResponse.isSuccess()) {
					// save user
					User user = new User();
					user.setUserName(name);
					// The password is left blank because this user signs in through Facebook.
					user.setPassword("");
					user.setFacebookId(fb_id);
					MiniWebApplication.MyDBHelper.replaceUser(MiniWebApplication.MyDB, user);

					MiniWebApplication.setShowHomeTutorial(true);
					MiniWebApplication.setShowReadTutorial(true);
					MiniWebApplication.setShowSavedTutorialCount(0);
					MiniWebApplication.setShowQRAddTutorial(true);
					MiniWebApplication.setShowQRShareTutorial(true);
					MiniWebApplication.setUserName(name);
					MiniWebApplication.setNoteVersion(0);
					MiniWebApplication.setIsGuest(false);
					return true;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FacebookError e) {
				e.printStackTrace();
			} catch (Exception e) {}
			return false;
    	}
    	
        protected void onPostExecute(Boolean result) {
      		if(mProgressDialog != null && mProgressDialog.isShowing()) {
       			mProgressDialog.dismiss();
       		}
      		// A true result closes the host screen; false keeps it open and shows the failure
      		// message.
      		if (result) {
      			closeFacebook();
      		} else {
                ShowMessage.commonMessage(mActivity, getResources().getString(R.string.facebook_login_fail));
      		}
    	}
    }
}
