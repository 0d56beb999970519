/*
 * Fetches an invitation link from the server and lets the user send it by email through a chooser.
 * onCreate shows an alert that closes the activity when offline mode is on or there is no
 * connection; otherwise it loads the link at once. sendInvitation needs invitationUrl set by
 * LoadInvitationLinkAsyncTask; while it is still null, a tap only starts another load and the user
 * must tap again to send.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.ResponseData;

public class InviteFriend extends Activity{
	
	private Context mContext;
	private static Button backButton;
	private static Button sendInvitationButton;
	private ProgressDialog mProgress;
	/**
	 * Null until a load succeeds; sendInvitation uses it to choose between loading and sending.
	 */
	private String invitationUrl = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_invitation);
		
		this.mContext = this;
		
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		sendInvitationButton = (Button) findViewById(R.id.send_invitation_btn);
		sendInvitationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendInvitation();
			}

		});
		
		// Offline mode is checked before connectivity; in either case OK dismisses the alert and
		// closes the screen, and no load is attempted.
		if(MiniWebApplication.isOfflineMode()){
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setMessage(getResources().getString(R.string.offline_mode_constrain));
			alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alert.dismiss();
					finish();
				}
			});
			alert.show();						
		}else if(!MiniWebApplication.isOnline()){
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setMessage(getResources().getString(R.string.no_connection));
			alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alert.dismiss();
					finish();
				}
			});
			alert.show();			
		}else{
			new LoadInvitationLinkAsyncTask().execute();
		}
	}
	
	private void sendInvitation(){
		if(invitationUrl==null)
			new LoadInvitationLinkAsyncTask().execute();
		else{
			// The message/rfc822 type asks the chooser for apps that handle email messages.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));
			emailIntent.setType("message/rfc822");
			String userName = MiniWebApplication.getUserName();
			if(userName==null || MiniWebApplication.isGuest()){
				//guest login
				userName = mContext.getResources().getString(R.string.email_default_user);
			}
			String emailTitle = mContext.getResources().getString(R.string.invite_email_subject);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
			// The invitation URL fills the body string's format argument, and the result is parsed
			// as HTML so markup in the resource is rendered.
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mContext.getResources().getString(R.string.invite_email_body, invitationUrl)));
			mContext.startActivity(Intent.createChooser(emailIntent, mContext.getResources().getString(R.string.email_message)));
		}
	}
	
	private class LoadInvitationLinkAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = ProgressDialog.show(mContext, "", mContext.getString(R.string.wait), true);
		}

		@Override
		protected String doInBackground(Void... params) {
			ResponseData result = CommManager.getInstance().retrieveInvitationLink();
			String url = null;
			if(result.isSuccess()){
				url = (String)result.getResponse();
			}			
			// Null when the server call fails, which onPostExecute treats as a connection problem.
			return url;
		}

		protected void onPostExecute(String url) {
			if(url!=null){
				invitationUrl = url;
			}else{
				// A failed load shows the no-connection alert and closes the screen on OK, both
				// for the first load and for a retry started by sendInvitation.
				AlertDialog alert = new AlertDialog.Builder(InviteFriend.this).create();
				alert.setMessage(getResources().getString(R.string.no_connection));
				alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alert.dismiss();
						finish();
					}
				});
				alert.show();	
			}
			// The progress dialog is dismissed on both paths, after any alert has been shown.
			mProgress.dismiss();
		}

	}

}
