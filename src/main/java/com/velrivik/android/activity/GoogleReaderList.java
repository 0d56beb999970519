/*
 * Shows the channels of the linked reader account as a list, lets the user add them as channels,
 * and sends the user to GoogleReaderLogin when no account is stored or the account is rejected.
 * onCreate fills the list from the local ServerChannelDB cache and fetches from the server through
 * GetGoogleReaderListAsyncTask only when that cache is empty or refresh is tapped. A successful
 * fetch replaces mData, writes it to the cache and calls refreshView. addChannel runs
 * AddChannelTask, which posts one item to the server, marks it added in memory and in the cache,
 * then refreshes its row through the adapter.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.AddChannelSearchResultListAdapter;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.ChannelDescriptionItem;
import com.velrivik.android.data.type.ResponseData;

import java.util.ArrayList;

public class GoogleReaderList extends Activity {

	/**
	 * Items shown in the list; replaced by the cache read in onCreate and by each successful
	 * fetch, then copied into mAdapter by refreshView.
	 */
	ArrayList<ChannelDescriptionItem> mData = new ArrayList<ChannelDescriptionItem>();
	ListView listv;
	private AddChannelSearchResultListAdapter mAdapter;
	private View noResult;
	private ProgressDialog mProgress;
	private Context mContext;
	TextView title;
	/**
	 * Most recently created instance, set in onCreate and cleared in onDestroy only while it still
	 * points to that instance.
	 */
	public static GoogleReaderList home=null;
	
	String category;
	String searchType;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_channel);
		this.mContext = this;
		home = this;
		
		noResult = findViewById(R.id.no_search_result);
		noResult.setVisibility(View.GONE);
		
		title = (TextView)findViewById(R.id.title);
		title.setText(R.string.google_reader);
		listv = (ListView) findViewById(R.id.add_channel_list);
		category = "GoogleReader";
		
		// Cached rows are shown first; the network fetch below runs only when this returns null or
		// an empty list.
		mData = MiniWebApplication.ServerChannelDBHelper.getGoogleReaderItems(MiniWebApplication.ServerChannelDB);
		
		ProgressBar loading = (ProgressBar)findViewById(R.id.loading_progressBar);
		loading.setVisibility(View.GONE);
		mAdapter = new AddChannelSearchResultListAdapter(this, this.mData);
		View headerView = getLayoutInflater().inflate(R.layout.google_reader_list_header, null);
		Button switchAccount = (Button)headerView.findViewById(R.id.switch_account_btn);
		
		switchAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logoutAccount();
			}
		});
	
		// The header is added before setAdapter, which ListView requires for header views on older
		// platform versions.
		listv.addHeaderView(headerView);
		listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				
			}
		});
		listv.setAdapter(mAdapter);

		ImageButton back_btn = (ImageButton) findViewById(R.id.add_channel_back);
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageButton refresh_btn = (ImageButton) findViewById(R.id.add_channel_refresh);
		refresh_btn.setVisibility(View.VISIBLE);
		
		refresh_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				retrieveGoogleReaderList();
			}
		});
		
		// A null account means no sign-in yet, so login opens and this screen closes; with an
		// account, the server is asked only when the cache gave nothing.
		String[] google_info = MiniWebApplication.getGoogleReaderAccount();
		if(google_info == null){
			//sign in is required
			Intent intent = new Intent(this, GoogleReaderLogin.class);
			startActivity(intent);
			finish();
		}else if(mData==null || mData.size()==0){
			retrieveGoogleReaderList();
		}
	}
	
	/**
	 * Overwrites the stored account, drops its cached rows and reopens login. finish() keeps Back
	 * from returning to this list.
	 */
	public void logoutAccount(){
		String[] account_info = {"",""};
		MiniWebApplication.setGoogleReaderAccount(account_info);
		MiniWebApplication.ServerChannelDBHelper.clearGoogleReaderTable(MiniWebApplication.ServerChannelDB);
		Intent intent = new Intent(this, GoogleReaderLogin.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Offline mode is checked before connectivity, so an offline user sees the offline message
	 * even with a network present; the fetch starts only when both checks pass.
	 */
	public void retrieveGoogleReaderList(){
		if(MiniWebApplication.isOfflineMode()){
			ShowMessage.commonMessage(mContext, getResources().getString(R.string.offline_mode_constrain));
		}else if(!MiniWebApplication.isOnline()){
			ShowMessage.commonMessage(mContext, getResources().getString(R.string.no_connection));
		}else 
			new GetGoogleReaderListAsyncTask().execute();
	}
	
	private class GetGoogleReaderListAsyncTask extends AsyncTask<Void, Void, Void> {

		boolean success = false;
		boolean expired = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = ProgressDialog.show(mContext, "", mContext.getString(R.string.wait), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String[] google_info = MiniWebApplication.getGoogleReaderAccount();
				
				// The stored account is a two-element array: index 0 is sent as sid and index 1 as
				// auth.
				String sid = google_info[0];
				String auth = google_info[1];
				ResponseData result = CommManager.getInstance().getGoogleReaderList(sid, auth);
				if (result.isSuccess()) {
					GoogleReaderList.this.mData = (ArrayList<ChannelDescriptionItem>) result.getResponse();
					
					MiniWebApplication.ServerChannelDBHelper.insertGoogleReaderItems(MiniWebApplication.ServerChannelDB, mData);
					
					success = true;
				}else{
					// Only the error message "parsing_error" counts as an expired account; any
					// other failure, or an exception such as a null message, leaves expired false
					// and just reports failure.
					if(result.getErrorMessage().equals("parsing_error")){
						expired = true;
						success = false;
					}
				}
			} catch (Exception e) {
				success = false;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			if (success) {
				refreshView();
			}else{
				// An expired account is wiped and login reopened before the failure message is
				// shown.
				if(expired)
					logoutAccount();
				ShowMessage.commonMessage(mContext, getResources().getString(R.string.fail_to_load));
			}
			mProgress.dismiss();
		}
	}

	public void refreshView() {

		// The list is hidden when there are no items or the first title is the string "null";
		// otherwise the adapter is emptied and refilled in order, so repeated refreshes do not
		// duplicate rows.
		if (mData == null || mData.size() == 0 || mData.get(0).getTitle().equals("null"))
			listv.setVisibility(View.GONE);
		else {
			mAdapter.cleanup();
			for (int i = 0; i < mData.size(); i++)
				mAdapter.add(mData.get(i));
			listv.setAdapter(mAdapter);
			listv.setVisibility(View.VISIBLE);
		}
	}
	
	
	public void addChannel(ChannelDescriptionItem toAdd){
		new AddChannelTask().execute(toAdd);
	}	

	private class AddChannelTask extends AsyncTask<ChannelDescriptionItem, Void, ChannelDescriptionItem> {
		boolean success = false;
		String errorMsg = getResources().getString(R.string.channel_add_fail);
		
		@Override
		protected ChannelDescriptionItem doInBackground(ChannelDescriptionItem... param) {
			ChannelDescriptionItem item = param[0];
			try {
				String url = item.getChannelUrl();
				ResponseData result = CommManager.getInstance().addFeatureChannel(item.getTitle(), item.getDescription(), item.getType(), item.getChannelUrl());
				if(result.isSuccess())
				{
					success = true;
					// Flags the channel home screen, when one exists, that its channel list has
					// changed.
					if (ChannelHome.home != null)
						ChannelHome.home.isUpdated = true;
					item.setAdded(1);
					// The cached row is found by channel URL and given status 1, matching
					// setAdded(1), so the added state survives a reload from the cache.
					MiniWebApplication.ServerChannelDBHelper.updateGoogleReaderItemStatus(MiniWebApplication.ServerChannelDB, url, 1);
				}else{
					success = false;
					errorMsg = getResources().getString(R.string.channel_add_fail);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after success, failure and exception alike, so the item does not stay marked as
			// processing.
			item.setProcessing(false);
			return item;
		}

		@Override
		public void onPostExecute(ChannelDescriptionItem toAdd) {
			// The row is updated whatever the outcome; the error message appears only when the
			// server call did not succeed.
			mAdapter.updateItemStatus(toAdd);
			mAdapter.notifyDataSetChanged();
			if(!success)
				ShowMessage.commonMessage(GoogleReaderList.this, errorMsg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAdapter.cleanup();
		// Clears the static reference only if no newer instance has replaced it.
		if (home == this)
			home = null;
	}

}
