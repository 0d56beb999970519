/*
 * Builds and runs a settings screen whose layout and preference list are made in code: a title bar
 * with a home button sits above a ListView bound to a preference hierarchy. The account section
 * depends on whether MiniWebApplication reports a guest, offering sign-in to guests and upgrade,
 * logout and password change to signed-in users. A successful sign-in or upgrade, and a confirmed
 * logout, end this activity with RESULT_OK so its caller can react. Clearing the cache runs two
 * background tasks in strict order, ClearLocalDB then ClearImageCache, because the second is
 * started from the first's onPostExecute; both work through the progress dialog held in mProgress.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.component.google.Analytics;
import com.velrivik.android.data.OfflineImageDatabaseHelper;

public class Setting extends PreferenceActivity { 

	private LinearLayout rootView;
	private RelativeLayout titleView;
	private Button homeButton;
	private TextView textView;
	private LinearLayout footerView;
	private ListView preferenceView;
	private LinearLayout headerView;
	/**
	 * Progress dialog for the cache clear; a new one is made for each confirmed clear,
	 * ClearLocalDB updates it while emptying tables, and ClearImageCache takes it for the image
	 * phase.
	 */
	ProgressDialog mProgress;
	boolean CheckboxPreference;
	

	/**
	 * Builds the whole screen in code rather than from a layout resource: a vertical root holding
	 * the title bar above the preference list, then gives the generated preference screen to both
	 * the list and the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

	

		super.onCreate(savedInstanceState);
		this.rootView = new LinearLayout(this);

		ViewGroup.LayoutParams rootParam = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		this.rootView.setLayoutParams(rootParam);
		this.rootView.setOrientation(LinearLayout.VERTICAL);
		
		// Define display density variable
		float scale = this.getResources().getDisplayMetrics().density;
		int px;
		
		// Dynamically TitleBar
		px = (int) (1 * 18 * scale + 0.5f);
		this.textView = new TextView(this, null, 0, R.style.TitleBarFont);
		// Set in sp directly, so the px value computed above is not applied to the text.
		this.textView.setTextSize(18);
		this.textView.setTypeface(null, Typeface.BOLD);
		RelativeLayout.LayoutParams textParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textParam.addRule(RelativeLayout.CENTER_VERTICAL);
		
		this.textView.setLayoutParams(textParam);
		this.textView.setGravity(Gravity.CENTER);
		this.textView.setText(R.string.setting);
		
		// Home button
		px = (int) (1 * 40 * scale + 0.5f);
		this.homeButton = new android.widget.Button(this , null, 0, R.style.HomeBackButton);
		RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(
				px,px);
		px = (int) (1 * 15 * scale + 0.5f);
		buttonParam.setMargins(px, 5, 0, 5);
		buttonParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		buttonParam.addRule(RelativeLayout.CENTER_VERTICAL);
		this.homeButton.setLayoutParams(buttonParam);

		this.homeButton.setBackgroundResource(R.drawable.icon_home);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				// Finishing without setResult leaves the caller with RESULT_CANCELED and no data.
				finish();
			}
		});


		// Define titleBar background
		px = (int) (1 * 50 * scale + 0.5f);
		this.titleView = new  RelativeLayout  (this, null, 0, R.style.TopBar);
		ViewGroup.LayoutParams titleViewParam = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, px);
		titleView.setLayoutParams(titleViewParam);
		this.titleView.setBackgroundResource(R.drawable.top_bar_bg);
		this.titleView.addView(this.textView);
		this.titleView.addView(this.homeButton);
		preferenceView = new ListView(this);
		LinearLayout.LayoutParams preferenceParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		preferenceView.setLayoutParams(preferenceParam);
		// PreferenceActivity looks for its list under android.R.id.list, so this id is what lets
		// the activity find this ListView inside the custom content view.
		preferenceView.setId(android.R.id.list);
		preferenceView.setFadingEdgeLength(0);
		PreferenceScreen screen = createPreferenceHierarchy();
		screen.bind(preferenceView);
		preferenceView.setAdapter(screen.getRootAdapter());
				
		rootView.addView(this.titleView);
		rootView.addView(preferenceView);
		setContentView(rootView);
		// Called after setContentView, once the list carrying android.R.id.list is already in the
		// view tree.
		setPreferenceScreen(screen);
	}

	/**
	 * Builds the preference tree in display order: an untitled header, account, mode, sync, cache,
	 * about, and an untitled footer, each category using a custom row layout. Only the account
	 * rows vary, between guests and signed-in users.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		// Root

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// Read only to decide whether the change-password row is added.
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
				getBaseContext());
		
		// Header and footer categories carry no title and only supply their own layout.
		PreferenceCategory headerCat = new PreferenceCategory(this);
		headerCat.setLayoutResource(R.layout.preference_header);
		root.addPreference(headerCat);

		PreferenceCategory MiniWebAccountCat = new PreferenceCategory(this);
		MiniWebAccountCat.setTitle(this.getResources().getString(R.string.account));
		MiniWebAccountCat.setLayoutResource(R.layout.preference_category);
		root.addPreference(MiniWebAccountCat);
		
				
		// A guest gets a single sign-in row; a signed-in user gets upgrade, logout and,
		// conditionally, change password. The notes row after this block is added in both cases.
		if (MiniWebApplication.isGuest()){

			MiniWebAccountCat.setTitle(this.getResources().getString(R.string.account) + " " + getResources().getString(R.string.guest_account));
			Preference createMiniWebAccount = new Preference(this);
			createMiniWebAccount.setTitle("MiniWeb Account");
			
			createMiniWebAccount.setSummary(this.getResources().getString(R.string.create_account_desc_in_setting));
			createMiniWebAccount.setLayoutResource(R.layout.preference_create_account);
			
			createMiniWebAccount
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {

					// Request code 7; when sign-in returns RESULT_OK, onActivityResult closes this
					// screen and passes the returned intent on to the caller.
					startActivityForResult(new Intent(Setting.this , SignIn.class), 7);

					return true;
				}
			});

			MiniWebAccountCat.addPreference(createMiniWebAccount);
			
		}
		else
		{
			MiniWebAccountCat.setTitle(this.getResources().getString(R.string.account) + " " + MiniWebApplication.getUserName());	
			//Upgrade
			Preference upgradeApplication = new Preference(this);
			upgradeApplication.setKey("upgrade");
			upgradeApplication.setTitle(R.string.upgrade);
			upgradeApplication.setLayoutResource(R.layout.preference_customize);

			upgradeApplication
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {

					Intent intent = new Intent();
					intent.setClass(Setting.this, Upgrade.class);
					// Request code 11, handled exactly like sign-in in onActivityResult.
					startActivityForResult(intent, 11);

					return true;
				}
			});

			MiniWebAccountCat.addPreference(upgradeApplication);
			//Logout
			Preference Logout = new Preference(this);
			Logout.setKey("logout");
			Logout.setTitle(R.string.logout);
			Logout.setLayoutResource(R.layout.preference_customize);

			Logout
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				// Only opens a confirmation dialog; nothing changes unless the user picks yes.
				public boolean onPreferenceClick(Preference preference) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
							getBaseContext());	

					final AlertDialog alert = new AlertDialog.Builder(Setting.this)
										    	.create();
						
						alert.setMessage (getResources().getString(R.string.alert_logout));
						
										
						alert.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) { 
							alert.dismiss();

								//Google Analytics
								Analytics.getInstance().trackUserSignout(settings.getString("cur_user_name", null));	

								// Reports the sign-out with the stored cur_user_name, or null if
								// none is stored, then ends with RESULT_OK and an event extra of
								// SignOut. This screen clears no account data itself; the result
								// goes to the activity that started it.
								quit(true, new Intent().putExtra("event", "SignOut"));
							} 
						}); 
						alert.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) { 
							alert.dismiss();
							} 
						}); 
						alert.show();

					return true;
				}
			});

			MiniWebAccountCat.addPreference(Logout);	

			//Change Password
			if(!sharedPref.getBoolean("cur_user_facebook_login", false)){
				// Reached only when cur_user_facebook_login is false or absent from shared
				// preferences.
				Preference changePassword = new Preference(this);
				changePassword.setKey("changePassword");
				changePassword.setTitle(R.string.change_password);
				changePassword.setLayoutResource(R.layout.preference_customize);

				changePassword
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent();
						intent.setClass(Setting.this, ChangePassword.class);
						// Started without a request code, so its outcome never closes this screen.
						startActivity(intent);

						return true;
					}
				});

				MiniWebAccountCat.addPreference(changePassword);	
			}
		}

		
		// Appended to the account category whichever branch ran above.
		Preference savedArticles = new Preference(this);
		savedArticles.setTitle(this.getResources().getString(R.string.notes));
		savedArticles.setLayoutResource(R.layout.preference_customize);

		savedArticles
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				startActivity(new Intent(Setting.this, NoteHome.class));

				return true;
			}
		});

		MiniWebAccountCat.addPreference(savedArticles);

	
				
		//Mode
		PreferenceCategory modeCat = new PreferenceCategory(this);
		modeCat.setTitle(this.getResources().getString(R.string.mode));
		modeCat.setLayoutResource(R.layout.preference_category);
		root.addPreference(modeCat);

		// The checked state is stored under offline_mode, and false applies until the user changes
		// it.
		CheckBoxPreference offline_mode = new CheckBoxPreference(this);
		offline_mode.setKey("offline_mode");
		offline_mode.setTitle(R.string.offline_reading);
		offline_mode.setLayoutResource(R.layout.preference_customize);
		offline_mode.setDefaultValue(false);
		modeCat.addPreference(offline_mode);


		//Sync
		PreferenceCategory offlineCat = new PreferenceCategory(this);
		offlineCat.setTitle(this.getResources().getString(R.string.sync_setting));
		offlineCat.setLayoutResource(R.layout.preference_category);
		root.addPreference(offlineCat);

		// Each sync list shows labels from its own entries array but stores the matching item of
		// the shared sync_values array under its key. The default applies until a choice is
		// stored: 1 for articles and channel images, 2 for article images.
		ListPreference offline_Article= new ListPreference(this , null);
		offline_Article.setKey("offline_article");
		offline_Article.setTitle(R.string.offline_article);
		offline_Article.setSummary(R.string.offline_article_summary);

		offline_Article.setEntries(R.array.offline_article_entry);
		offline_Article.setEntryValues(R.array.sync_values);
		offline_Article.setDefaultValue("1");
		offline_Article.setDialogTitle(R.string.offline_article);
		offline_Article.setLayoutResource(R.layout.preference_customize2);
		offlineCat.addPreference(offline_Article);

		ListPreference Channel_offline_Image= new ListPreference(this , null);
		Channel_offline_Image.setKey("channel_offline_image");
		Channel_offline_Image.setTitle(this.getResources().getString(R.string.offline_channel_image));
		Channel_offline_Image.setSummary(R.string.offline_channel_image_summary);

		Channel_offline_Image.setEntries(R.array.channel_image_offline_entry);
		Channel_offline_Image.setEntryValues(R.array.sync_values);
		Channel_offline_Image.setDefaultValue("1");
		Channel_offline_Image.setLayoutResource(R.layout.preference_customize2);
		offlineCat.addPreference(Channel_offline_Image);

		ListPreference Article_offline_Image= new ListPreference(this , null);
		Article_offline_Image.setKey("article_offline_image");
		Article_offline_Image.setTitle(R.string.offline_article_image);
		Article_offline_Image.setSummary(R.string.offline_article_image_summary);

		Article_offline_Image.setEntries(R.array.article_image_offline_entry);
		Article_offline_Image.setEntryValues(R.array.sync_values);
		Article_offline_Image.setDefaultValue("2");
		Article_offline_Image.setLayoutResource(R.layout.preference_customize2);
		offlineCat.addPreference(Article_offline_Image);
		//Cache
		PreferenceCategory CacheCat = new PreferenceCategory(this);
		CacheCat.setTitle(this.getResources().getString(R.string.cache));
		CacheCat.setLayoutResource(R.layout.preference_category);
		root.addPreference(CacheCat);

		Preference clearCache = new Preference(this);
		clearCache.setKey("clear_cache");
		clearCache.setTitle(this.getResources().getString(R.string.clear_cache));
		clearCache.setLayoutResource(R.layout.preference_customize);

		clearCache
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				final AlertDialog alert = new AlertDialog.Builder(Setting.this)
										    	.create();
						
						alert.setMessage (getResources().getString(R.string.alert_clear_cache));
						
										
						alert.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) { 
							alert.dismiss();

								 // A fresh dialog for each confirmed clear, kept non-cancelable
								 // while tables are emptied; ClearLocalDB makes it cancelable only
								 // for the image phase.
								 mProgress = new ProgressDialog(Setting.this);
									mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									mProgress.setMessage(getResources().getString(R.string.clearing_db));
									mProgress.setCancelable(false);
									mProgress.show();
									// Skipped when ChannelHome.home is null. Otherwise its sync is
									// cancelled, its data and view are cleared, and isUpdated is
									// set true before ClearLocalDB starts emptying tables.
									if(ChannelHome.home!=null)
									{
										ChannelHome.home.cancelSyncService();
										ChannelHome.home.clearDataAndView();
										ChannelHome.home.isUpdated = true;
									}
				
									new ClearLocalDB().execute();
							} 
						}); 
						alert.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) { 
							alert.dismiss();
							} 
						}); 
						alert.show();

				return true;
			}
		});

		CacheCat.addPreference(clearCache);
		//About
		PreferenceCategory aboutCat = new PreferenceCategory(this);
		aboutCat.setTitle(this.getResources().getString(R.string.about));
		aboutCat.setLayoutResource(R.layout.preference_category);
		root.addPreference(aboutCat);

		// Has no click listener; clicking the row starts the attached intent, which opens
		// ChannelOpenOnWeb with url and title extras.
		Preference toc = new Preference(this , null);
		toc.setKey("toc");
		toc.setTitle(this.getResources().getString(R.string.term));

		Intent intent = new Intent();
		intent.putExtra("url", "http://company.example/m/terms.jsp");
		intent.putExtra("title", getResources().getString(R.string.term));		
		intent.setClass(this , ChannelOpenOnWeb.class);

		toc.setIntent(intent);
		toc.setLayoutResource(R.layout.preference_customize);
		aboutCat.addPreference(toc);

		// Same pattern as the terms row, with the acknowledgement page and title.
		Preference ack = new Preference(this);
		ack.setKey("ack");
		ack.setTitle(this.getResources().getString(R.string.acknowledgement));

		Intent ackIntent = new Intent();
		ackIntent.putExtra("url", "http://company.example/m/acknowledgement.jsp");
		ackIntent.putExtra("title", this.getResources().getString(R.string.acknowledgement));
		ackIntent.setClass(this , ChannelOpenOnWeb.class);

		ack.setIntent(ackIntent);
		ack.setLayoutResource(R.layout.preference_customize);
		aboutCat.addPreference(ack);

		Preference feedback = new Preference(this);
		feedback.setKey("feedback");	
		feedback.setLayoutResource(R.layout.preference_customize);
		feedback.setTitle(this.getResources().getString(R.string.feedback));

		feedback
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				// The SDK number is the integer API level; together with the build fields and
				// display language it fills the single argument of the feedback_message format
				// string.
				int aSdkVersion = Build.VERSION.SDK_INT;
				String	aManufacturer = Build.MANUFACTURER;
				String  aProduct  = Build.PRODUCT;
				String	aModel = Build.MODEL;
				String language = MiniWebApplication.getDisplayLanguage();
				

				// The body carries device and app details. For example, SDK 10 gives "Android10:
				// manufacturer.product.model, MiniWeb3.7.121108, language". Html.fromHtml turns
				// each &nbsp; into a non-breaking space.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "customerservice@company.example" });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, Setting.this.getResources().getString(R.string.feedback));
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(

						Setting.this.getResources().getString(R.string.feedback_message,
								"Android" + aSdkVersion + ": " + aManufacturer + "." + aProduct + "." + aModel + ",&nbsp;MiniWeb3.7.121108,&nbsp;" + language)
						)); 

				// The chooser lets the user pick which app handles the send intent, with the
				// recipient, subject and body set above.
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));

				return true;
			}
		});

		aboutCat.addPreference(feedback);
		
		PreferenceCategory footerCat = new PreferenceCategory(this);
		footerCat.setLayoutResource(R.layout.preference_footer);
		root.addPreference(footerCat);

		return root;
	}

	/**
	 * Sets the result before finishing so the calling activity receives it; success picks
	 * RESULT_OK, otherwise RESULT_CANCELED, with data passed through as given.
	 */
	private void quit(boolean success, Intent data) {
		this.setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				data);

		
		
		this.finish();
	}

	
	

	
    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onDestroy() { 
    	

        super.onDestroy();         
    }

    /**
     * Second phase of clearing the cache. It passes the dialog that mProgress held when it was made
     * to the image helper, then dismisses that dialog and reports completion.
     */
    private class ClearImageCache extends AsyncTask<Void, Object, Void>
    {
    	// this pass's own dialog: a clear started after this one was cancelled shows a new one
    	private final ProgressDialog progress = mProgress;

    	/**
    	 * Runs off the UI thread; the helper gets the dialog so it can report image-clearing
    	 * progress, and onPostExecute follows once clearCache returns.
    	 */
    	@Override
    	protected Void doInBackground(Void... params) {
    		
    		OfflineImageDatabaseHelper dbImageHelper = new OfflineImageDatabaseHelper();
    		dbImageHelper.clearCache(progress);
    		
    		return null;
    	}
    	
    	
    	

        @Override
        protected void onPostExecute(Void result) { 


        	// Dismisses only if the dialog is still showing, because it became cancelable and the
        	// user may already have closed it; the done message appears either way.
        	if(progress.isShowing())
        		progress.dismiss();
        	
        	ShowMessage.commonMessage(Setting.this, getResources().getString(R.string.clear_cache_done));
        }

    }
    
    /**
     * First phase of clearing the cache: resets stored sync state, empties the local tables while
     * moving mProgress from 0 to 5, then starts ClearImageCache from its onPostExecute.
     */
    private class ClearLocalDB extends AsyncTask<Void, Object, Void>
    {

    	@Override
    	protected Void doInBackground(Void... params) {
    		// Set note version to "0"
    		MiniWebApplication.setNoteVersion(0);

    		// Two empty strings overwrite both stored fields of the reader account.
    		String[] googleReaderAccount = new String[2];
    		googleReaderAccount[0] = "";
    		googleReaderAccount[1] = "";

    		// Clear the Google Reader account info
    		MiniWebApplication.setGoogleReaderAccount(googleReaderAccount);

    		//Set cc update time to "0"
    		MiniWebApplication.setContentCenterUpdateTime(0);

    		//Set mProgress number
    		int progressCount = 0;
    		// Post-increment passes 0 first, then 1 through 5 after each step, so the last call
    		// fills the bar to its max of 5.
    		mProgress.setMax(5);

    		mProgress.setProgress(progressCount ++);

    		//Empty table		
    		MiniWebApplication.MyDB.beginTransaction();
    		
    		// setTransactionSuccessful is reached only if every empty call returns. endTransaction
    		// in finally always runs, so a throwing step ends the transaction without it being
    		// marked successful, and the exception still leaves doInBackground.
    		try {
    		  MiniWebApplication.MyDBHelper.emptyChannelTable(MiniWebApplication.MyDB);
    		  mProgress.setProgress(progressCount ++);	

    		  MiniWebApplication.MyDBHelper.emptyNoteTable(MiniWebApplication.MyDB);
    		  mProgress.setProgress(progressCount ++);	
    		  MiniWebApplication.MyDBHelper.emptyRSSTable(MiniWebApplication.MyDB);
    		  mProgress.setProgress(progressCount ++);	
    		  MiniWebApplication.MyDBHelper.emptyWebClipTable(MiniWebApplication.MyDB);
    		  mProgress.setProgress(progressCount ++);	
    		  // The read and view-count tables are emptied through their own helpers and database
    		  // handles, and share the fifth progress step.
    		  MiniWebApplication.MyReadDBHelper.emptyTable(MiniWebApplication.MyReadDB);
    		  MiniWebApplication.MyViewCountDBHelper.emptyViewCountTable(MiniWebApplication.MyViewCountDB);
    		  mProgress.setProgress(progressCount ++);		
    		  MiniWebApplication.MyDB.setTransactionSuccessful();
    		}

    		finally
    		{
    		  MiniWebApplication.MyDB.endTransaction();
    		}
    		
    		
    		
    		return null;
    	}
    	
    	
    	

        @Override
        protected void onPostExecute(Void result) { 

        	// Runs on the UI thread after all tables are emptied; the same dialog gets a new
        	// message and becomes cancelable before ClearImageCache captures it at construction.
        	mProgress.setMessage(getResources().getString(R.string.clearing_image_cache));
        	mProgress.setCancelable(true);
        	new ClearImageCache().execute();
        	  
        }

    }
    
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	// Request codes 7, 8 and 11 with RESULT_OK close this screen with RESULT_OK and forward
    	// the returned intent. Any other result, including a cancelled sign-in, leaves the screen
    	// open.
    	if ((requestCode == 7 || requestCode == 8 || requestCode == 11) && resultCode == Activity.RESULT_OK){
    		this.quit(true, intent);
    	}
    }
	
}
