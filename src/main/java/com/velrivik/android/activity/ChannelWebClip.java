package com.velrivik.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.MashupType;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.type.WebContent;

// For the content inside the web clip channel
public class ChannelWebClip extends Activity {
	/**
	 * Holds the page to show. The background tasks write it and refreshView reads it later on the
	 * UI thread.
	 */
	String html = "";

	private WebView webView;

	// The activity itself for inner class using
	final Activity activity = this;

	// Current channel item passed in the intent
	private ChannelItem channelItem = null;

	// For showing loading progress
	public ProgressBar loadingProgressBar;

	private Context mContext;

	private String LOG_TAG = "CHANNEL_WEBCLIP";

	// Indicate that is the data in webclip get old and need refresh
	public boolean dirty = false;

	private CheckChannelTask mTask;

	private String cramID;
	MashupType type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// The intent must carry a "channelItem" parcelable. Without it, the lines below fail
		// before any view is set up.
		channelItem = (ChannelItem) getIntent().getExtras().getParcelable(
				"channelItem");
		cramID = channelItem.getId();
		type = channelItem.getMashType();
		// Decides whether a server refresh follows once the stored copy has been shown.
		dirty = channelItem.isDirty();
		setContentView(R.layout.channel_web_clip);
		setupViews();
		loadData();

	}

	/**
	 * Method to set up all views
	 */
	private void setupViews() {

		// Set the inside title
		TextView titleView = (TextView) findViewById(R.id.channel_title);
		titleView.setText(channelItem.getTitle());

		// Set the inside web view
		webView = (WebView) findViewById(R.id.channel_web_webview);
		// Starts from an empty page until the stored clip is loaded into the view.
		webView.loadUrl("about:blank");
		// Listener for progress from the loading page
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Forward the page load progress to the activity
				activity.setProgress(progress * 100);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Also runs for the blank page and for error or fallback HTML, so the bar is
				// hidden whatever was loaded.
				loadingProgressBar.setVisibility(View.GONE);
			}

			// Error sometimes happens in the webkit
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				ShowMessage.commonMessage(activity,
						getResources().getString(R.string.get_web_clip_error));
			}

			// Warning message while click a link from the web clip
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					final String url) {
				// Links are never opened inside the clip because this always returns true. They
				// open in ChannelOpenOnWeb, and only when the app is not in offline mode and is
				// online.
				MiniWebApplication app = (MiniWebApplication) getApplicationContext();
				if (app.isOfflineMode()) {
					ShowMessage.commonMessage(activity,
							getResources().getString(R.string.offline_mode_constrain));
				} else if (!app.isOnline()) {
					ShowMessage.commonMessage(activity, getResources()
							.getString(R.string.no_connection));
				} else {
					// With the warning enabled, the user must confirm first. Cancel leaves the
					// clip as it is.
					if (app.showOutMiniWebDomainWarning()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setMessage(
								getResources().getString(
										R.string.out_of_miniweb))
								.setCancelable(false)
								.setPositiveButton(
										getResources().getString(
												R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Jump to another activity to
												// display outside link
												Intent intent = new Intent();
												intent.putExtra("url", url);
												intent.putExtra("title",
														channelItem.getTitle());
												intent.setClass(
														ChannelWebClip.this,
														ChannelOpenOnWeb.class);
												startActivity(intent);

											}
										})
								.setNegativeButton(
										getResources().getString(
												R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						// Jump to another activity to display outside link
						Intent intent = new Intent();
						intent.putExtra("url", url);
						intent.putExtra("title", channelItem.getTitle());
						intent.setClass(ChannelWebClip.this,
								ChannelOpenOnWeb.class);
						startActivity(intent);
					}
				}
				// Block it
				return true;
			}
		});

		// Back to Home
		ImageButton backButton = (ImageButton) findViewById(R.id.channel_web_clip_button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChannelWebClip.this.finish();
			}
		});

		loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progressBar);
	}

	protected void loadData() {

		new LoadDataAsyncTask().execute();
	}

	private void refreshFromServer() {

		// When not online, the stored copy stays on screen unchanged.
		if (MiniWebApplication.isOnline()) {
			mTask = new CheckChannelTask();
			mTask.execute();
		}
	}

	/*
	 * Cancel conducting task
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so refreshView does not
		// run against a destroyed activity.
		if (mTask != null) {
			if (mTask.getStatus() == AsyncTask.Status.RUNNING) {
				mTask.cancel(true);
			}
		}
	}

	/**
	 * Pull data from Database at local
	 * 
	 * @param cramID
	 * @return WebContent - the stored web clip
	 */
	private WebContent loadDataFromDb(String cramID) {

		// Null when nothing is stored for this id.
		WebContent content = MiniWebApplication.MyDBHelper.getWebClipById(
				MiniWebApplication.MyDB, cramID);
		return content;
	}

	/**
	 * HTML is got and ready to showUp
	 */
	private void refreshView() {
		webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8",
				null);
	}

	/**
	 * A Task to do the commnication
	 */
	private class CheckChannelTask extends AsyncTask<Void, Object, Void> {

		/*
		 * Show the progress bar while loading
		 */
		public void onPreExecute() {
			loadingProgressBar.setVisibility(View.VISIBLE);
		}

		/*
		 * Pull data from Server
		 */
		public Void doInBackground(Void... params) {

			ResponseData result = null;

			if (type == MashupType.WEB_CLIP) {
				result = CommManager.getInstance()
						.retrieveContent(channelItem.getId());
			} else if (type == MashupType.STOCK) {
				result = CommManager.getInstance().retrieveStockContent();
			} else if (type == MashupType.WEATHER) {
				result = CommManager.getInstance().retrieveWeatherContent();
			}

			if (result.isSuccess()) {
				// Only WEB_CLIP responses are written back to the database. Stock and weather
				// content is shown but not stored.
				html = (String) result.getResponse();

				if (type == MashupType.WEB_CLIP) {
					WebContent clip = new WebContent();
					clip.setCramID(cramID);
					clip.setTitle(channelItem.getTitle());
					clip.setUrl(channelItem.getUrl());
					clip.setHTML(html);

					MiniWebApplication.MyDBHelper.updateWebClip(
							MiniWebApplication.MyDB, clip);
				}

			} else {
				// error message
				html = result.getErrorMessage();
			}

			return null;
		}

		/*
		 * After getting data and set-up the screen
		 */
		public void onPostExecute(Void result) {

			refreshView();
			loadingProgressBar.setVisibility(View.GONE);

			cancel(true);
		}

	}

	/**
	 * A Async task to load data
	 */
	private class LoadDataAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
			loadingProgressBar.setVisibility(View.VISIBLE);
		}

		/*
		 * Pull data from local Database
		 */
		@Override
		protected Void doInBackground(Void... params) {

			WebContent content = loadDataFromDb(cramID);
			// Stock and weather are never stored, nor is a clip the sync has not reached yet:
			// those come from the server.
			if (content == null) {
				html = "";
				dirty = true;
				return null;
			}
			// Every '%' becomes the character reference &#37;, which still renders as '%'. For
			// example, "50%" becomes "50&#37;". HTML fetched from the server is loaded without
			// this step.
			html = content.getHTML().replaceAll("%", "&#37;");
			return null;
		}

		/*
		 * Go to refresh from Server
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refreshView();
			loadingProgressBar.setVisibility(View.GONE);

			boolean isOffline = MiniWebApplication.isOfflineMode();
			// The stored copy is always shown first. A server fetch replaces it only when not in
			// offline mode and the item is marked dirty.
			if (!isOffline && dirty == true) {
				refreshFromServer();
			}
		}
	}

}
