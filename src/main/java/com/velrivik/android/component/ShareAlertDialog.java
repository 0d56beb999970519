/*
 * Offers a list of sharing targets for one article: Facebook, Twitter, email or Weibo. The
 * constructor stores the title, url and html, then initView shows a single-choice list. Its click
 * handler picks a share method by the tapped label, reports the share to the server and closes the
 * list. Facebook sharing restores a saved session and authorizes first if needed, then publishes
 * the fields from getShareBundle.
 */
package com.velrivik.android.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.velrivik.android.Constants;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.util.NoteUtils;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.component.facebook.Session;
import com.velrivik.android.component.twitter.PostTwitter;
import com.velrivik.android.component.weibo.PostWeibo;
import com.velrivik.android.data.CommManager;

public class ShareAlertDialog extends AlertDialog {

	Context mContext;
	private String html;
	private String title;
	private String url;
	
	/**
	 * shareByFacebook replaces this with the session's instance, so facebookCallBack reaches the
	 * instance that began authorization.
	 */
	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	
	public ShareAlertDialog(Context context, String title, String url, String html) {

		super(context);
		mContext = context;
		this.url = url;
		this.title = title;
		this.html = html;
		
		// shareOptions is already set at this point, because field initializers run after super
		// and before the rest of the constructor body.
		initView();

	}
	
	private CharSequence[] shareOptions = {
			MiniWebApplication.getAppContext().getResources().getString(R.string.facebook),
			MiniWebApplication.getAppContext().getResources().getString(R.string.twitter),
			MiniWebApplication.getAppContext().getResources().getString(R.string.email),
			MiniWebApplication.getAppContext().getResources().getString(R.string.weibo)
	};
	
	private void initView() {
	
		AlertDialog.Builder alt_bld = new Builder(mContext)
		.setTitle(mContext.getResources().getString(R.string.share_info))
		.setSingleChoiceItems(shareOptions, -1,
		new DialogInterface.OnClickListener()
		{
		public void onClick(DialogInterface dialog, int which)
		{
			// The branch is chosen by label text rather than by index. A label that matches no
			// branch still reports the share and closes the list.
			if(shareOptions[which].equals(mContext.getResources().getString(R.string.facebook)))
			{
				shareByFacebook();
			}else if(shareOptions[which].equals(mContext.getResources().getString(R.string.twitter)))
			{
				shareByTwitter();
			}else if(shareOptions[which].equals(mContext.getResources().getString(R.string.email)))
			{
				shareByEmail();
			}else if(shareOptions[which].equals(mContext.getResources().getString(R.string.weibo)))
			{
				shareByWeibo();
			}
			
			// Runs on every tap, including one whose share is later cancelled.
			new CommManager(mContext).submitArticleShareToServer(ShareAlertDialog.this.url);
			dialog.cancel();
		}
		});
		
		alt_bld.create();
		alt_bld.show();
	
	}
	
	private void shareByWeibo()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("title", this.title);
		bundle.putString("url", this.url);
		intent.setClass(mContext, PostWeibo.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);		
	}
	
	private void shareByFacebook()
	{

		Session session = Session.restore(mContext.getApplicationContext());
		// With a valid saved session, the publish dialog opens at once. Otherwise authorization
		// runs first, and AuthListener opens the dialog afterwards.
		if(session.getFb().isSessionValid())
		{

				facebook = session.getFb();

				facebook.dialog(mContext, "stream.publish", getShareBundle(), new WallPostDialogListener());
		}else
		{

				facebook = session.getFb();
				// authorize needs an Activity, so mContext must be one here, or the cast throws
				// ClassCastException.
				facebook.authorize((Activity) mContext, Constants.FACEBOOK_PERMISSIONS, new AuthListener(facebook));

		}
		
	}
	
	private class AuthListener implements Facebook.DialogListener 
	{
		private Facebook fb;
		
		public AuthListener(Facebook fb) {

			this.fb = fb;
		}
		
		/**
		 * Saves the authorized instance as a new session with empty extra fields, so the next
		 * share can restore it, then opens the publish dialog.
		 */
		public void onComplete(Bundle values)
		{
			Session session = new Session(fb, "", "", "");
			session.save(mContext.getApplicationContext());

			fb.dialog(mContext, "stream.publish", getShareBundle(), new WallPostDialogListener());

		}
		
		public void onCancel()
		{

		}
		
		public void onError(DialogError e) {

		}
		
		public void onFacebookError(FacebookError e) {

		}
		
	}
	
	private class WallPostDialogListener implements Facebook.DialogListener
	{
		
		public void onCancel()
		{

		}
		
		public void onComplete(Bundle values)
		{
	    	
	    	// A missing post_id is reported as a cancelled share, not a success.
	    	final String postId = values.getString("post_id");
	        if (postId == null)
	        {
	        	ShowMessage.commonMessage(mContext, mContext.getResources().getString(R.string.share_cancel));
	        }else
	        {
	        	ShowMessage.commonMessage(mContext, mContext.getResources().getString(R.string.share_successfully));
	        }
			
			
		}
		
		public void onError(DialogError e)
		{
			ShowMessage.commonMessage(mContext, mContext.getResources().getString(R.string.share_fail));
		}
		
		public void onFacebookError(FacebookError e)
		{
			ShowMessage.commonMessage(mContext, mContext.getResources().getString(R.string.share_fail));
		}
	}
	
	private void shareByTwitter()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("title", this.title);
		bundle.putString("url", this.url);
		intent.setClass(mContext, PostTwitter.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
		
	}
	
	private void shareByEmail()
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		emailIntent.setType("message/rfc822");
		// Example: a 50-character title keeps its first 35 characters plus three dots, giving 38
		// characters. Titles of up to 40 characters stay whole.
		final int TITLE_MAX_LENGTH = 40;
		
		
		String userName = MiniWebApplication.getUserName();
		// Guests and users without a name get the default name in the email body.
		if(userName==null || MiniWebApplication.isGuest()){
			userName = mContext.getResources().getString(R.string.email_default_user);
		}
		
		String subject = null;
		if(this.title==null){
			subject = mContext.getResources().getString(R.string.email_default_subject);
		}
		else if(this.title.length()>TITLE_MAX_LENGTH){
			String rmdTitle = this.title.substring(0, TITLE_MAX_LENGTH-5).concat("...");
			subject = mContext.getResources().getString(R.string.email_subject,rmdTitle);
		}	
		else{
			subject = mContext.getResources().getString(R.string.email_subject,this.title);
		}		
		
		// The null title becomes empty only after the subject is chosen. The subject therefore
		// uses the default, while the body formats an empty title.
		if(this.title==null){
			this.title = "";
		}
		
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		String recommText = mContext.getResources().getString(R.string.email_body,userName,this.title, this.url,this.html);

		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(recommText));
		mContext.startActivity(Intent.createChooser(emailIntent, mContext.getResources().getString(R.string.email_message)));	
	}
	
	/**
	 * Builds the Facebook publish parameters. The html is stripped to plain text and cut to 250
	 * characters, so "<p>Hi&nbsp;there</p>" becomes "Hithere".
	 */
	private Bundle getShareBundle(){
		
		String desc = "";
		if(this.html != null) {
			desc = NoteUtils.getTextDescription(this.html);
		}
		if (desc.length() > 250) {
			desc = desc.substring(0, 250);
		}
		final Bundle parameters = new Bundle();
		boolean hasLink = true;
		// A url that is null, empty or the text "null" posts only a message. Otherwise name, link
		// and description are sent, with name only when a title exists.
		if(url==null || url.equals("") || url.equals("null"))
			hasLink = false;
		
		if(hasLink){
			if(this.title!=null)
				parameters.putString("name", this.title);
			parameters.putString("link", this.url);
			parameters.putString("description", desc);
		}else{
			parameters.putString("message", desc);
		}
		
		return parameters;
		
	}



	/**
	 * Passes an activity result to the Facebook instance last set by shareByFacebook, so its
	 * authorize flow can finish.
	 */
	public void facebookCallBack(int requestCode, int resultCode, Intent data)
	{
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
}
