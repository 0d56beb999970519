package com.velrivik.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velrivik.android.Constants;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.ChannelCategoryAdapter;
import com.velrivik.android.activity.util.ShowMessage;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.CategoryItem;
import com.velrivik.android.data.type.ChannelDescriptionItem;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.ResponseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddChannelCategory extends Activity {
	private String LOG_TAG = "ADD_CHANNEL_CATEGORY_LIST";

	private ChannelCategoryAdapter mAdapter;
	/**
	 * Categories shown in the list. The refresh task may replace this list on its background
	 * thread, and refreshView passes the new list to the adapter.
	 */
	private ArrayList<CategoryItem> mData = new ArrayList<CategoryItem>();
	private ListView listv;
	private ImageButton backButton;
	private ImageButton qrScanButton;

	private GetChannelCategoryListTask mTask;
	/**
	 * Shared by the category task and the QR add task; each one's onPreExecute overwrites it with
	 * a new dialog.
	 */
	private ProgressDialog mProgress;
	View qrAddTutorial;

	private Context mContext;
	private EditText searchInput;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_channel_category);
		mContext = this;

		// init data
		mData = MiniWebApplication.ServerChannelDBHelper
				.getCategories(MiniWebApplication.ServerChannelDB);
		// The adapter starts with the cached categories, so the list has content before the server
		// refresh finishes.
		mAdapter = new ChannelCategoryAdapter(this, mData);
		// view
		listv = (ListView) findViewById(R.id.add_category_list);
		View googleReader;
		// A header is always added, so adapter positions are shifted by one. When Google Reader is
		// not supported, an empty non-clickable header keeps that offset the same.
		if (MiniWebApplication.supportGoogleReader()) {
			googleReader = getLayoutInflater().inflate(
					R.layout.add_channel_category_google_reader, null);
		} else {
			googleReader = getLayoutInflater().inflate(
					R.layout.listview_empty_header, null);
			googleReader.setClickable(false);
		}
		// The header is added before setAdapter below, as older Android versions require.
		listv.addHeaderView(googleReader);

		listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// -1 means google reader header
				int pos = position - 1;
				// Example: a tap on the first category gives position = 1 and pos = 0. The empty
				// header gives pos = -1, which does nothing unless Google Reader is supported.
				if (pos >= 0 && pos < mData.size()) {
					CategoryItem item = mData.get(pos);
					String tag_name_en = item.getEnglishName();
					String displayLanguage = MiniWebApplication
							.getDisplayLanguage();
					String tag_name_local = null;
					// Only the title uses the display language; the search value is always the
					// English name, whatever the language.
					if (displayLanguage.equals("zh-tw")) {
						tag_name_local = item.getTraditionalChineseName();
					} else if (displayLanguage.equals("zh-cn")) {
						tag_name_local = item.getSimplifiedChineseName();
					} else {
						tag_name_local = item.getEnglishName();
					}
					Intent it = new Intent();
					it.putExtra("searchType", "tag");
					it.putExtra("searchValue", tag_name_en);
					it.putExtra("title", tag_name_local);
					it.setClass(AddChannelCategory.this, AddChannelItemList.class);
					startActivity(it);
				} else if (pos == -1 && MiniWebApplication.supportGoogleReader()) {
					// google reader header
					if (MiniWebApplication.getGoogleReaderAccount() != null) {
						Intent it = new Intent();
						it.setClass(AddChannelCategory.this,
								GoogleReaderList.class);
						startActivity(it);
					} else {
						Intent it = new Intent();
						it.setClass(AddChannelCategory.this,
								GoogleReaderLogin.class);
						startActivity(it);
					}
				}
			}

		});

		listv.setAdapter(mAdapter);
		// With no cached categories the list stays hidden until refreshView finds data.
		if (mData.size() == 0) {
			listv.setVisibility(View.GONE);
		}

		backButton = (ImageButton) findViewById(R.id.add_channel_category_button_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		qrScanButton = (ImageButton) findViewById(R.id.add_channel_qr);
		qrScanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentIntegrator integrator = new IntentIntegrator(AddChannelCategory.this);
				// Limits the scanner to QR codes; the scan result arrives in onActivityResult.
				integrator.initiateScan(Collections.singleton("QR_CODE"));
			}
		});

		if (!MiniWebApplication.supportP2PShare()) {
			qrScanButton.setVisibility(View.GONE);
		}
		
		// search view
		searchInput = (EditText) findViewById(R.id.add_channel_search_keys);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				// The key event is only read when the action is not IME_ACTION_SEARCH, because ||
				// stops at the first true test.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// hide keyboard
	            	InputMethodManager imm= (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
	            	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
			        
			        // invoke search
			        submit();
			        handled = true;
			    }
				
				return handled;
			}
		});
		
		// Starts the refresh. Its onPostExecute may in turn start the channel sync.
		mTask = new GetChannelCategoryListTask();
		mTask.execute();

		qrAddTutorial = findViewById(R.id.qr_add_tutorial);
		// The tutorial overlay is shown once. The flag is cleared right away, so it does not come
		// back on the next launch even if the user never taps it.
		if (MiniWebApplication.showQRAddTutorial()) {
			qrAddTutorial.setVisibility(View.VISIBLE);
			qrAddTutorial.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					qrAddTutorial.setVisibility(View.GONE);
				}
			});

			MiniWebApplication.setShowQRAddTutorial(false);
		}
	}
	
	// Starts a keyword search with the text in the search box.
	private void submit() {
		// Whitespace-only input is rejected, but accepted input is sent untrimmed.
		if (searchInput.getText().toString().trim().equals("")) {
			ShowMessage.commonMessage(mContext, getResources().getString(R.string.input_keyword));
			return;
		} else {
			// show result
			Intent it = new Intent();
			it.putExtra("searchType", "keyword");
			it.putExtra("searchValue", searchInput.getText().toString());
			it.setClass(this, SearchChannelResult.class);
			startActivity(it);
			// reset
			searchInput.clearFocus();
		}
	}

	/**
	 * Pushes the current mData into the adapter and shows the list only when it has entries.
	 * Called from onPostExecute once the refresh has ended.
	 */
	public void refreshView() {
		if (mData != null) {
			mAdapter.updateData(mData);
			mAdapter.notifyDataSetChanged();
			if (mData.size() == 0) {
				listv.setVisibility(View.GONE);
			} else {
				listv.setVisibility(View.VISIBLE);
			}
		}
	}

	public void syncCategoryChannelItems() {
		GetCategoryChannelsTask t = new GetCategoryChannelsTask();
		t.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a running task is cancelled; a finished or pending one is left alone.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		 // A QR add still running finishes without this screen's dialog.
		 if (mProgress != null && mProgress.isShowing())
			 mProgress.dismiss();
		 mAdapter.cleanup();
		 mContext= null;
	}

	/**
	 * The background task to request category list data from server.
	 * 
	 */
	private class GetChannelCategoryListTask extends
			AsyncTask<Void, Object, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute after the background work ends.
		 */
		private boolean success = false;
		private boolean needToUpdate = false;
		String errorMsg;

		@Override
		public void onPreExecute() {
			mProgress = ProgressDialog.show(mContext, "",
					mContext.getString(R.string.wait), true);
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				Time now = new Time();
				now.setToNow();
				long last_update_time = MiniWebApplication
						.getContentCenterUpdateTime();

				// The cache is reused only if an update time was saved, the interval has not
				// passed, and the list is not empty. For example, with a one-hour interval and a
				// last update at 10:00, the cached list is reused until 11:00. An empty cache
				// always triggers a fetch.
				if (last_update_time != 0
						&& (last_update_time + Constants.UPDATES_CATEGORY_INTERVAL) >= now
								.toMillis(true) && mData != null
						&& mData.size() != 0) {
					success = true;
				} else {
					// Set before the fetch, so the channel sync still runs even when the fetch
					// fails or throws. The database is cleared before the request, so a failed
					// fetch leaves it empty while mData keeps the old list.
					needToUpdate = true;
					// clear database
					MiniWebApplication.ServerChannelDBHelper
							.clear(MiniWebApplication.ServerChannelDB);
					ResponseData response = CommManager.getInstance()
							.retrieveDefaultChanneTaglList();
					if (response.isSuccess()) {
						mData = (ArrayList<CategoryItem>) response
								.getResponse();
						// save to DB
						MiniWebApplication.ServerChannelDBHelper
								.insertChannelCategory(
										MiniWebApplication.ServerChannelDB,
										mData);
						// The update time is saved only after a successful fetch and insert, so a
						// failed attempt is retried on the next visit.
						now.setToNow();
						MiniWebApplication.setContentCenterUpdateTime(now
								.toMillis(true));
						success = true;
					} else {
						success = false;
						errorMsg = response.getErrorMessage();
					}
				}
			} catch (Exception e) {
				success = false;
				// Any exception, whether network, parsing or database, is reported with the same
				// generic connection message.
				errorMsg = getResources().getString(
						R.string.server_connection_fail);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (mProgress.isShowing()) {
				mProgress.dismiss();
			}
			// Runs whether or not the fetch succeeded, so the old mData is redrawn on failure.
			refreshView();
			if (needToUpdate) {
				syncCategoryChannelItems();
			}
			if (!success) {
				ShowMessage.commonMessage(mContext, errorMsg);
			}
		}
	}
	
	/**
	 * Adds a channel described by a scanned QR code URI.
	 */
	private class addChannelAsyncTask extends AsyncTask<Uri, Void, Void> {
		boolean success = false;
		/**
		 * Default message, kept when the URI host matches neither case or an exception is caught.
		 */
		String errorMsg = getResources().getString(R.string.channel_add_fail);

		@Override
		protected void onPreExecute() {
			mProgress = ProgressDialog.show(mContext, "",
					mContext.getString(R.string.wait), true);
		}

		@Override
		protected Void doInBackground(Uri... req) {
			try {
				Uri cmdUri = req[0];
				List<String> dataPath = cmdUri.getPathSegments();
				// 'clip' + channel id
				String type = cmdUri.getHost();
				// The URI host picks the action. Both checks run, but only one of them can match.
				if (type.equals("clip")) {
					// The first path segment is the channel id, and the whole URI string is sent
					// with it.
					String ccid = dataPath.get(0);
					ResponseData response = CommManager.getInstance()
							.addChannel(ccid, cmdUri.toString());
					if (!response.isSuccess()) {
						success = false;
						errorMsg = response.getErrorMessage();
					} else {
						success = true;
					}
				}
				// 'rss' + rss url
				if (type.equals("rss")) {
					// The RSS address is stored percent-encoded as the first path segment and is
					// decoded here.
					String rssUrl = Uri.decode(dataPath.get(0));
					ResponseData response = CommManager
							.getInstance()
							.addFeatureChannel(null, null, "gRss", rssUrl);
					if (!response.isSuccess()) {
						success = false;
						errorMsg = response.getErrorMessage();
					} else {
						success = true;
					}
				}

			} catch (Exception e) {
			}
			// For an unknown host or a thrown exception, success stays false and errorMsg keeps the
			// channel_add_fail message.
			return null;
		}

		@Override
		protected void onPostExecute(Void voidResult) {
			if (mProgress.isShowing()) {
				mProgress.dismiss();
			}
			if (success) {
				// Marks ChannelHome as updated, if it exists, so it knows its channel list has
				// changed.
				if (ChannelHome.home != null)
					ChannelHome.home.isUpdated = true;
				ShowMessage.commonMessage(AddChannelCategory.this,
						getResources().getString(R.string.add_success));
			} else {
				ShowMessage.commonMessage(AddChannelCategory.this, errorMsg);
			}
			super.onPostExecute(voidResult);
		}
	}

	/**
	 * Get all available channels from the server and mark the ones the user
	 * has already added.
	 * 
	 */
	private class GetCategoryChannelsTask extends AsyncTask<Void, Object, Void> {

		@Override
		public Void doInBackground(Void... params) {
			try {
				ResponseData response = CommManager.getInstance()
						.retrieveDefaultChannelItemList();
				// The response is cast without checking isSuccess; any failure in this task ends
				// in the empty catch and shows nothing to the user.
				ArrayList<ChannelDescriptionItem> channelList = (ArrayList<ChannelDescriptionItem>) response
						.getResponse();
				MiniWebApplication.ServerChannelDBHelper.insertChannelItem(
						MiniWebApplication.ServerChannelDB, channelList);

				// Every item is first reset to not added and then the user's own channels are
				// marked. Reversing these two steps would clear the marks.
				MiniWebApplication.ServerChannelDBHelper
						.setChannelItemNotAdded(MiniWebApplication.ServerChannelDB);

				ArrayList<ChannelItem> mychannelList = MiniWebApplication.MyDBHelper
						.getAllChannels(MiniWebApplication.MyDB);
				// Collects the channel ids of the user's saved channels from the user database.
				ArrayList<String> channelIDS = new ArrayList<String>();
				for (int i = 0; i < mychannelList.size(); i++) {
					String ccid = mychannelList.get(i).getCCID();
					channelIDS.add(ccid);
				}
				MiniWebApplication.ServerChannelDBHelper
						.setChannelItemsAdded(MiniWebApplication.ServerChannelDB,
								channelIDS);
			} catch (Exception e) {
			}
			return null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returns null for results that are not scan results, and those are ignored.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, intent);
		if (scanResult != null) {
			String result = scanResult.getContents();
			// miniweb://clip/<ccid>/... or miniweb://rss/<encoded rss url>
			if (result != null) {
				if (result.startsWith("miniweb://")) {
					try {
						Uri cmdUri = Uri.parse(result);
						new addChannelAsyncTask().execute(cmdUri);
					} catch (Exception e) {
						ShowMessage.commonMessage(mContext, getResources()
								.getString(R.string.not_valid_qr_code));
					}

				} else {
					ShowMessage.commonMessage(mContext, getResources()
							.getString(R.string.not_valid_qr_code));
				}
			}
		}
	}
}
