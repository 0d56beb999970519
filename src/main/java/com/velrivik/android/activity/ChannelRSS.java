/*
 * Shows one channel's RSS items in a pull-to-refresh list, in one of two modes chosen by whether
 * the channel item's id is null. A subscribed channel loads its items from the local database and
 * can then sync them from the server. A preview channel (null id) fetches its items from the
 * server and offers to add the channel. Background tasks replace the shared rssItems list and the
 * ad fields in doInBackground; their onPostExecute then calls refreshView, which rebuilds the
 * adapter and adds or removes the banner. The static home field points at the live instance until
 * that instance is destroyed.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.ChannelRSSListAdapter;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.component.pulltorefresh.PullToRefreshListView;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.Article;
import com.velrivik.android.data.type.ChannelAdvertisement;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.MashupType;
import com.velrivik.android.data.type.RSSItem;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.util.DateUtils;
import com.velrivik.android.data.util.MiniWebUtilities;

import java.util.ArrayList;

public class ChannelRSS extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this instance, so
	 * destroying an older instance does not wipe a newer one.
	 */
	public static ChannelRSS home = null;

	private PullToRefreshListView listv;
	private ChannelRSSListAdapter mAdapter;

	/**
	 * The background tasks replace this whole reference rather than mutating the list; the UI
	 * thread reads it in refreshView and the click handler.
	 */
	ArrayList<RSSItem> rssItems = new ArrayList<RSSItem>();

	private Context mContext;

	MashupType type;

	boolean isSyncingAtHome;

	public ProgressBar loadingProgressBar;

	/**
	 * Written by checkAdVisibility, often on a background thread, and read by refreshView to
	 * decide whether a banner should exist.
	 */
	boolean showAd = false;
	String adMobId = null;
	AdView admobView = null;

	View qrShareTutorial;

	/**
	 * A null value marks preview mode; onCreate overwrites this empty default from the channel
	 * item.
	 */
	public String cramID = "";
	int channelOrder = 0;
	private String channelTitle;
	/**
	 * When true, loading from the database triggers a server sync, and that sync pulls RSS without
	 * comparing update times. It is reset after every server sync attempt.
	 */
	boolean dirty = false;
	public String ccid = "";
	String contentUpdateTime = null;
	private String LOG_TAG = "CHANNEL_RSS";
	/**
	 * Set only after AddChannelAsyncTask succeeds; it decides which dialog a tap on a preview item
	 * shows.
	 */
	boolean added = false;

	Button addPreview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		home = this;

		// The intent must carry a parcelable under "channelItem"; every later setup step reads
		// from it.
		channelItem = (ChannelItem) getIntent().getExtras()
				.getParcelable("channelItem");

		setContentView(R.layout.channel_rss);

		this.cramID = channelItem.getId();
		this.channelOrder = channelItem.getOrder();
		this.dirty = channelItem.isDirty();
		this.ccid = channelItem.getCCID();

		// At this point the adapter wraps the same list object as rssItems; refreshView replaces
		// the adapter once a task swaps the list.
		mAdapter = new ChannelRSSListAdapter(this, rssItems, true);

		TextView tv = (TextView) findViewById(R.id.channel_rss_title);

		channelTitle = channelItem.getTitle();
		tv.setText(channelTitle);

		listv = (PullToRefreshListView) findViewById(R.id.channel_rss_list);
		listv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Do work to refresh the list here.
				if (ChannelRSS.this.cramID == null) {
					// A preview channel has no local copy, so pulling fetches the preview again. A
					// subscribed channel goes through the offline and connection checks and then
					// the server sync.
					loadPreviewChannelContent(channelItem.getCCID());
				}
				else {
					ChannelRSS.this.refreshListFromServer();
				}
			}
		});

		// An invisible, non-clickable footer, 80 pixels high, leaves empty space below the last
		// row.
		ImageView footer = new ImageView(this);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		params.height = 80;
		footer.setLayoutParams(params);
		footer.setClickable(false);
		footer.setVisibility(View.INVISIBLE);
		listv.addFooterView(footer);

		listv.setAdapter(mAdapter);
		// Events
		listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Header views shift adapter positions, so the header count is subtracted to get
				// an rssItems index. Taps on the header or footer fall out of range and are
				// ignored. With one header, position 1 maps to item 0.
				int headerCount = listv.getHeaderViewsCount();

				position = position - headerCount;

				if (position < 0 || position >= rssItems.size()) {
					return;
				}

				if (cramID != null) {
					// Every item becomes an Article so the reader can page through the whole list,
					// starting at the tapped index. Request code 12 is matched in
					// onActivityResult.
					ArrayList<Article> articles = new ArrayList<Article>();
					for (int i = 0; i < rssItems.size(); i++) {
						Article a = new Article();
						a.setTitle(rssItems.get(i).getTitle());
						a.setDescription(rssItems.get(i).getDescription());
						a.setLink(rssItems.get(i).getLink());
						a.setImage(rssItems.get(i).getImage());
						a.setCramID(null);
						a.setArticleID(rssItems.get(i).getItemId());
						articles.add(a);
					}

					Intent intent = new Intent();
					intent.putExtra("position", position);
					intent.putExtra("title", channelTitle);
					intent.putExtra("type", "readability");
					intent.putParcelableArrayListExtra("articles",
							articles);
					intent.setClass(ChannelRSS.this,
							ChannelReadabilityNew.class);
					startActivityForResult(intent, 12);
				} else {
					// In preview mode items cannot be opened; the tap instead prompts to add the
					// channel or reports that it was already added.
					if (added) {
						alertAdded();
					} else {
						alertToAdd();
					}
				}
			}
		});

		ImageButton back = (ImageButton) findViewById(R.id.channel_rss_button_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		ImageButton share = (ImageButton) findViewById(R.id.channel_share);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ChannelRSS.this, QRCodeShare.class);
				intent.putExtra("channelItem", channelItem);
				startActivity(intent);
			}
		});

		// Hidden here when P2P sharing is unsupported; the preview branch below also hides it.
		if (!MiniWebApplication.supportP2PShare()) {
			share.setVisibility(View.GONE);
		}

		loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progressBar);

		addPreview = (Button) findViewById(R.id.button_add_channel);

		if (this.cramID == null) {
			// The preview branch fetches from the server at once and shows the add button. Tapping
			// that button starts the same steps as the dialog's add action.
			loadPreviewChannelContent(channelItem.getCCID());
			addPreview.setVisibility(View.VISIBLE);
			back.setBackgroundResource(R.drawable.icon_back);
			addPreview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadingProgressBar.setVisibility(View.VISIBLE);
					addPreview.setBackgroundResource(R.drawable.btn_added);
					addPreview.setClickable(false);
					new AddChannelAsyncTask().execute(channelItem.getCCID());
				}
			});
			share.setVisibility(View.GONE);
			
			// increase view count
			new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... params) {
					String ccid = params[0];
					CommManager.getInstance().increaseChannelViewCount(ccid);
					return null;
				}
			}.execute(ccid);
			
		} else {
			// set last update timestamp
			String timestamp = MiniWebApplication.MyDBHelper
					.getChannelLastUpdateTime(MiniWebApplication.MyDB, cramID);
			if (timestamp != null) {
				listv.setLastUpdated(getResources()
						.getString(R.string.last_update) + timestamp);
			}

			// Reads the database off the UI thread. Its onPostExecute may chain a server sync if
			// the channel is dirty.
			loadData();
			addPreview.setVisibility(View.GONE);
			
			// increase view count
			new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... params) {
					String ccid = params[0];
					CommManager.getInstance().increaseChannelViewCount(ccid);
					return null;
				}
			}.execute(ccid);

			qrShareTutorial = findViewById(R.id.qr_share_tutorial);
			// The tutorial overlay appears once: the flag is cleared as soon as it is shown, and a
			// tap dismisses it.
			if (MiniWebApplication.showQRShareTutorial()) {
				qrShareTutorial.setVisibility(View.VISIBLE);
				qrShareTutorial.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						qrShareTutorial.setVisibility(View.GONE);
					}
				});
				
				MiniWebApplication.setShowQRShareTutorial(false);
			}
		}
	}

	void loadPreviewChannelContent(String ccid) {
		// Offline mode or no connection only shows a message and ends the refresh animation, so a
		// pull does not leave the header spinning.
		if (MiniWebApplication.isOfflineMode()) {
			ShowMessage.commonMessage(mContext,
					getResources().getString(
							R.string.offline_mode_constrain));
			listv.onRefreshComplete();
			return;
		}

		if (!MiniWebApplication.isOnline()) {
			ShowMessage.commonMessage(mContext, getResources()
					.getString(R.string.no_connection));
			listv.onRefreshComplete();
			return;
		}

		LoadPreviewAsyncTask task = new LoadPreviewAsyncTask();
		task.execute(ccid);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases adapter resources and the banner, if one was created.
		mAdapter.cleanup();
		if (admobView != null) {
			admobView.destroy();
		}
		if (ChannelRSS.home == this) {
			ChannelRSS.home = null;
		}
	}

	private void loadData() {
		LoadDataAsyncTask task = new LoadDataAsyncTask();
		task.execute(cramID);
	}

	/**
	 * Runs on the UI thread from the tasks' onPostExecute. A new adapter is built because a task
	 * may have replaced rssItems while the old adapter still holds the previous list. The header
	 * is hidden when there are zero or one items.
	 */
	public void refreshView() {
		loadingProgressBar.setVisibility(View.GONE);
		if (rssItems != null) {
			mAdapter = new ChannelRSSListAdapter(this, rssItems, true);
			listv.setAdapter(mAdapter);
			listv.invalidateViews();

			if (this.rssItems.size() <= 1) {
				listv.hideHeader();
			}

			// The banner is created at most once and pinned to the container's bottom. If a later
			// check turns ads off, the existing banner is destroyed and removed.
			if (showAd && admobView == null) {
				RelativeLayout container = (RelativeLayout) findViewById(R.id.container);

				admobView = new AdView(this, AdSize.BANNER, adMobId);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				container.addView(admobView, params);

				admobView.loadAd(new AdRequest());
			} else if (!showAd && admobView != null) {
				admobView.destroy();
				((RelativeLayout) findViewById(R.id.container)).removeView(admobView);
				admobView = null;
			}
		}

	}

	private void refreshListFromServer() {
		// Uses the same guards as loadPreviewChannelContent: offline mode or no connection ends
		// the refresh with a message and starts no task.
		if (MiniWebApplication.isOfflineMode()) {
			ShowMessage.commonMessage(mContext,
					getResources().getString(
							R.string.offline_mode_constrain));
			listv.onRefreshComplete();
			return;
		}

		if (!MiniWebApplication.isOnline()) {
			ShowMessage.commonMessage(mContext, getResources()
					.getString(R.string.no_connection));
			listv.onRefreshComplete();
			return;
		}

		GetFromServerSyncTask task = new GetFromServerSyncTask();
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the reader, the list selects the last shown article plus one to skip a
		// single header row; for example, article 3 selects row 4.
		if (requestCode == 12) {
			int pos = data.getIntExtra("position", 0);
			listv.setSelection(pos + 1);
		}
	}

	/**
	 * Returns the server entry with the same id only if its content time is strictly after the
	 * local one, compared as yyyy-MM-dd HH:mm:ss. Equal times give null, and so does an id missing
	 * from the server list. If no local row exists, the server entry is returned without any
	 * comparison.
	 */
	private ChannelItem checkIfChannelUpdated(
			ArrayList<ChannelItem> newChannelList, String cramid) {

		ChannelItem newChannelItem = null;

		for (int i = 0; i < newChannelList.size(); i++) {
			if (newChannelList.get(i).getId().equals(cramid)) {
				newChannelItem = newChannelList.get(i);
				break;
			}
		}

		ChannelItem currentChannelItem = MiniWebApplication.MyDBHelper
				.getChannelById(MiniWebApplication.MyDB, cramid);

		if (newChannelItem != null && currentChannelItem != null) {
			String currentContentUpdateTime = currentChannelItem
					.getContentUpdateTime();
			String newContentUpdateTime = newChannelItem.getContentUpdateTime();

			if (!DateUtils.isAfter(newContentUpdateTime,
					currentContentUpdateTime, "yyyy-MM-dd HH:mm:ss")) {
				newChannelItem = null;
			}
		}

		return newChannelItem;
	}

	/**
	 * On a failed response rssItems and the ad fields keep their old values. onPostExecute still
	 * redraws the list and ends the refresh.
	 */
	private class LoadPreviewAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(String... params) {
			String ccid = params[0];

			ResponseData result = CommManager.getInstance()
					.retrievePreviewRSSList(ccid);
			if (result.isSuccess()) {
				rssItems = (ArrayList<RSSItem>) result.getResponse();
				
				checkAdVisibility();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			refreshView();
			listv.onRefreshComplete();
		}
	}

	/**
	 * Shows the locally stored items first. Then, when not in offline mode and the channel is
	 * dirty, it starts a server sync.
	 */
	private class LoadDataAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(String... params) {
			String cramid = params[0];

			rssItems = MiniWebApplication.MyDBHelper.getRSSByChannel(
					MiniWebApplication.MyDB, cramid);
			checkAdVisibility();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			refreshView();
			if (!MiniWebApplication.isOfflineMode()) {
				// if is dirty, need refresh from server and save locally
				if (dirty) {
					refreshListFromServer();
				}
			}
		}
	}

	private class GetFromServerSyncTask extends AsyncTask<Void, Object, Void> {

		/**
		 * Set only when new items were stored; it controls the broadcast in onPostExecute.
		 */
		boolean updated = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public Void doInBackground(Void... params) {
			try {

				// On a clean channel the full channel list is fetched first, and RSS is downloaded
				// only when the server reports newer content. The new items are stored, the entry
				// is marked not dirty and saved, and ChannelHome is told about it if it is alive.
				if (!dirty) {
					ResponseData result = CommManager.getInstance()
							.retrieveChannelList();
					if (result.isSuccess()) {
						ArrayList<ChannelItem> channelList = (ArrayList<ChannelItem>) result
								.getResponse();

						ChannelItem updatedChannelItem = checkIfChannelUpdated(
								channelList, cramID);
						if (updatedChannelItem != null) {
							// update actual channel content
							ResponseData rssResult = CommManager.getInstance()
									.retrieveRSSList(cramID);
							if (rssResult.isSuccess()) {
								rssItems = (ArrayList<RSSItem>) rssResult
										.getResponse();

								MiniWebApplication.MyDBHelper.updateRSSByChannel(
										MiniWebApplication.MyDB, cramID,
										channelOrder, rssItems);

								updatedChannelItem.setDirty(false);

								// update channel content update time
								MiniWebApplication.MyDBHelper.updateChannel(
										MiniWebApplication.MyDB,
										updatedChannelItem);
								
								if (ChannelHome.home != null)
									ChannelHome.home.updateChannelItemContent(updatedChannelItem);

								updated = true;
								
								checkAdVisibility();
							}
						}
					}
				} else {
					// On a dirty channel RSS is fetched directly, with no time comparison; the
					// channel is then marked clean and its items stored.
					ResponseData rssResult = CommManager.getInstance()
							.retrieveRSSList(cramID);

					if (rssResult.isSuccess()) {
						rssItems = (ArrayList<RSSItem>) rssResult
								.getResponse();

						// mark as clean
						MiniWebApplication.MyDBHelper.markChannelClean(
								MiniWebApplication.MyDB, cramID);
						// update rss content locally

						MiniWebApplication.MyDBHelper.updateRSSByChannel(
								MiniWebApplication.MyDB, cramID, channelOrder,
								rssItems);

						updated = true;
						
						checkAdVisibility();
					}
				}

			} catch (Exception ex) {
				// Any exception leaves updated false; rssItems keeps whatever was assigned before
				// the failure.
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Cleared even when the sync failed, so the next pull of a previously dirty channel
			// takes the timestamp-comparison path.
			dirty = false;

			refreshView();
			// The pull header's label uses the current local time, whether or not anything
			// changed.
			listv.onRefreshComplete(getResources()
					.getString(R.string.last_update)
					+ MiniWebUtilities.getLocalTime(null));

			if (updated) {
				// The broadcast goes out only when new content was stored. It carries phase 4,
				// this channel's id and success 1.
				Intent i = new Intent();
				i.setAction("com.webnovahk.android.updateProgress");
				i.putExtra("syncPhase", 4);
				i.putExtra("channelId", cramID);
				i.putExtra("success", 1);
				sendBroadcast(i);
			}
		}

	}

	/**
	 * Reads the channel's ad record by ccid from the database. Ads are off for ThreeHK users, when
	 * no record exists, or when the ad id equals "null" or "". Otherwise that id is kept for the
	 * banner.
	 */
	public void checkAdVisibility() {
		ChannelAdvertisement adObj = MiniWebApplication.MyDBHelper
				.getChannelAdByCcid(MiniWebApplication.MyDB, ccid);

		if (MiniWebApplication.isThreeHKUser() || adObj == null
				|| adObj.getAdMobId().equals("null")
				|| adObj.getAdMobId().equals("")) {
			adMobId = null;
			showAd = false;
		} else {
			adMobId = adObj.getAdMobId();
			showAd = true;
		}
	}

	// Add channel actions
	private void alertToAdd() {
		// The Add button repeats the add button's steps: show progress, show the button as added,
		// disable it, then run the add task.
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setMessage(getResources().getString(R.string.preview_to_add));
		alert.setButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alert.setButton2(getResources().getString(R.string.add),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						loadingProgressBar.setVisibility(View.VISIBLE);
						addPreview.setBackgroundResource(R.drawable.btn_added);
						addPreview.setClickable(false);
						new AddChannelAsyncTask()
								.execute(channelItem.getCCID());
					}
				});
		alert.show();
	}

	private void alertAdded() {
		// Only informs the user; there is nothing further to do once the channel has been added.
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setMessage(getResources().getString(
				R.string.preview_already_added));
		alert.setButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alert.show();
	}

	/**
	 * The add button is already shown as added and disabled before this runs; on failure
	 * onPostExecute restores and re-enables it. On success ChannelHome is flagged as updated and
	 * the channel's status is set to 1 in the server channel database.
	 */
	private class AddChannelAsyncTask extends AsyncTask<String, Void, Void> {
		/**
		 * Initialized when the task is constructed, on the UI thread; it starts with the same
		 * failure text that the unsuccessful-response branch sets again.
		 */
		String errorMsg = getResources().getString(R.string.channel_add_fail);
		boolean success = false;

		@Override
		protected Void doInBackground(String... param) {
			String ccid = param[0];
			try {
				ResponseData resp = CommManager.getInstance().addChannel(ccid,
						channelTitle);
				if (!resp.isSuccess()) {
					success = false;
					errorMsg = getResources().getString(
							R.string.channel_add_fail);
				} else {
					success = true;
					if (ChannelHome.home != null) {
						ChannelHome.home.isUpdated = true;
					}
					MiniWebApplication.ServerChannelDBHelper
							.updateChannelItemStatus(
									MiniWebApplication.ServerChannelDB, ccid, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			loadingProgressBar.setVisibility(View.GONE);

			if (!success) {

				ShowMessage.commonMessage(ChannelRSS.this, errorMsg);
				addPreview.setBackgroundResource(R.drawable.btn_add);
				addPreview.setClickable(true);

			} else {
				added = true;
				// RESULT_OK tells the calling activity that a channel was added from this preview.
				setResult(Activity.RESULT_OK, new Intent());

				ShowMessage.commonMessage(ChannelRSS.this,
						getString(R.string.add_success));
			}
		}
	}

	/**
	 * Assigned from the intent in onCreate and read by the listeners and tasks throughout.
	 */
	private ChannelItem channelItem;
}
