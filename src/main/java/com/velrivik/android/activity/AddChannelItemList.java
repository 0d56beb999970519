/*
 * Shows the channels of one category so the user can preview and add them. Rows come first from
 * the local server-channel database and, when none are cached, from the server. Further pages are
 * fetched through a footer row. The shared params map carries the "tag" and "page" values that
 * both fetch tasks send. pageNumber advances after each successful fetch, and paging stops once it
 * passes MAX_PAGE_NUMBER or a page holds fewer than NUMBER_PER_PAGE rows. Tapping a row opens a
 * preview with request code 10, and a RESULT_OK reply marks that row as added; AddChannelTask adds
 * a channel on the server and updates its row's icons.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.AddChannelAdapter;
import com.velrivik.android.activity.adapter.AddChannelPreviewListAdapter;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.component.google.Analytics;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.ChannelDescriptionItem;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.MashupType;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.util.MiniWebUtilities;

import java.util.ArrayList;
import java.util.HashMap;

public class AddChannelItemList extends Activity{
	private String LOG_TAG = "ADD_CHANNEL_RESULT_LIST";
	ArrayList<ChannelDescriptionItem> mData = new ArrayList<ChannelDescriptionItem>();
	String category, searchType;
	public HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * Static pointer to the live instance, set in onCreate and cleared in onDestroy only while it
	 * still points at this instance.
	 */
	public static AddChannelItemList home=null;
	private GetChannelListToAddTask mTask;
	private ProgressBar mProgress;
	private View noResult;
	private Context mContext;
	/**
	 * Whether the footer row should stay visible because another page may exist.
	 */
	private boolean loadMore = false;
	/**
	 * Next page to request, starting at 1; it goes out as the "page" param.
	 */
	private int pageNumber = 1;
	/**
	 * When the load-more task starts with pageNumber above this value, it returns an empty list
	 * without asking the server.
	 */
	private int MAX_PAGE_NUMBER = 4;
	/**
	 * A cached or fetched page with fewer rows than this is treated as the last page.
	 */
	private int NUMBER_PER_PAGE = 25;

	ListView listv;
	private AddChannelAdapter mAdapter;
	
	View loadMoreArea;
	ProgressBar loadingMoreProgressBar;
	TextView loadMoreButton;
	
	/**
	 * Row whose preview was opened last; onActivityResult marks it as added.
	 */
	ChannelDescriptionItem toAddChannelItem;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_channel);
		mContext = this;
		home = this;

		noResult = findViewById(R.id.no_search_result);

		noResult.setVisibility(View.GONE);
		listv = (ListView) findViewById(R.id.add_channel_list);

		// The launching intent must carry extras, or getExtras returns null here; "searchValue"
		// becomes both the category and the "tag" param.
		searchType = getIntent().getExtras().getString("searchType");
		category = getIntent().getExtras().getString("searchValue");

		params.put("tag", category);
		mProgress = (ProgressBar) findViewById(R.id.loading_progressBar);
		mProgress.setVisibility(View.GONE);
		
		loadMoreArea = getLayoutInflater().inflate(R.layout.loading_more_area, null);
		loadMoreButton = (TextView) loadMoreArea.findViewById(R.id.load_more_button); 
		loadingMoreProgressBar = (ProgressBar) loadMoreArea.findViewById(R.id.loading_more_progress_bar);
		loadingMoreProgressBar.setVisibility(View.GONE);
		
		// Set up our adapter

		mData = MiniWebApplication.ServerChannelDBHelper.getChannelItemByCategory(MiniWebApplication.ServerChannelDB, category);
		// Each cached description holds a raw subscriber count, which is rewritten in place into
		// the display label plus the formatted count.
		if(mData != null){
			for(int i = 0; i< mData.size(); i++){
				ChannelDescriptionItem item = mData.get(i);
				item.setDescription(getResources().getString(R.string.subscriber_count)+MiniWebUtilities.getSubCountDisplay(item.getDescription()));

			}
		}
		
		// Example: 30 cached rows set loadMore true and move pageNumber to 2; 10 rows set loadMore
		// false and leave it at 1; no rows set loadMore true with page 1, and the first page is
		// fetched below.
		if (mData == null || mData.size() == 0){
			loadMore = true;
		}else{
			if(mData.size() < NUMBER_PER_PAGE){
				loadMore = false;
			}else{
				loadMore = true;
				pageNumber++;
			}
		}
		params.put("page", ""+pageNumber);
		mAdapter = new AddChannelPreviewListAdapter(this, mData);

		// Headers always come before rows, so the positions are header 0, rows 1..n and footer
		// n+1, even though the footer is added first.
		listv.addFooterView(loadMoreArea);
		
		if(!loadMore){
			loadMoreArea.setVisibility(View.GONE);
		}

		// Empty header row; list positions are offset by one.
		View empty = getLayoutInflater().inflate(R.layout.listview_empty_header, null);
		empty.setClickable(false);
		listv.addHeaderView(empty);
		
		listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				// Example with 3 rows: positions 1–3 become indexes 0–2, and the footer at
				// position 4 becomes 3, which equals the size and triggers load more.
				pos = pos -1;//(-1 is for the dummy head. )
				if(pos < 0 || pos > mData.size()){
					return;
				}
				if(pos == mData.size()){//click load more.
					loadMore = false;
					GetChannelMoreTask task = new GetChannelMoreTask();
					task.execute();
				}else{
				ChannelDescriptionItem description = mData.get(pos);
				// Rows already marked added (value 1) ignore taps.
				if(description.getAdded() != 1){
					toAddChannelItem = description;
					String toBeAddedChannelCCID = mData.get(pos).getId();
					// Builds an unsaved ChannelItem with a null id and the dirty flag set, as the
					// RSS preview screen's input.
					ChannelItem item = new ChannelItem();
					item.setTitle(mData.get(pos).getTitle());
					item.setCCID(toBeAddedChannelCCID);
					item.setId(null);
					item.setDirty(true);
					item.setMashType(MashupType.RSS);
					Intent i = new Intent(AddChannelItemList.this, ChannelRSS.class);
					i.putExtra("channelItem", item);
					i.putExtra("cat", category);
					Analytics.getInstance().trackChannelPreview(item.getTitle());
					// Request code 10 is what onActivityResult checks.
					AddChannelItemList.this.startActivityForResult(i, 10);
				}
			}
			}
		});
		listv.setAdapter(mAdapter);
		
		ImageButton backButton = (ImageButton)findViewById(R.id.add_channel_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				quit(false, new Intent());
			}
		});
		
		// With nothing cached the list stays hidden until the first-page fetch succeeds and
		// refreshView shows it.
		if(mData == null || mData.size() == 0){
			listv.setVisibility(View.GONE);
			mTask = new GetChannelListToAddTask();
			mTask.execute();
		}
	}

	protected HashMap<String, String> getRecommendedParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tag", "recommended");
		return params;
	}

	/**
	 * Shows the no-result view when the list is empty or its first title is the literal string
	 * "null". Otherwise it empties the adapter and adds every row of mData again, because the
	 * fetch task replaces mData with a new list.
	 */
	public void refreshView() {
		if (mData == null || mData.size() == 0 || mData.get(0).getTitle().equals("null")) {
			noResult.setVisibility(View.VISIBLE);

			// The "You might like" category gets its own no-result text.
			if(category.equalsIgnoreCase("You might like")){
				TextView tv = (TextView) findViewById(R.id.no_result_text);
				tv.setText(mContext.getString(R.string.no_rec_result));
			}

			return;
		}

		mAdapter.cleanup();

		for (int i = 0; i < mData.size(); i++)
			mAdapter.add(mData.get(i));

		listv.setAdapter(mAdapter);
		listv.setVisibility(View.VISIBLE);
	}

	/**
	 * Finds the first row whose id equals toAdd's, skipping rows with id "0", and starts
	 * AddChannelTask with that index. Nothing happens when no row matches.
	 */
	public void addChannel(ChannelDescriptionItem toAdd) {
		for (int i = 0; i < mData.size(); i++){
			if(mData.get(i).getId().equals("0"))
				continue;
			if (mData.get(i).getId().equals(toAdd.getId())) {
				AddChannelTask addChannelTask = new AddChannelTask();
				addChannelTask.execute(i);
				break;
			}
		}
	}

	/**
	 * Fetches the first page with the shared params, replaces mData, caches it in the database
	 * unless the tag is "You might like", and rewrites the descriptions into display labels.
	 */
	private class GetChannelListToAddTask extends
			AsyncTask<Void, Object, Void> {

		private boolean success = false;

		private String errorMsg = "";

		@Override
		public void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				ResponseData response = new CommManager(mContext)
						.retrieveDefaultChannelList(AddChannelItemList.this.params);
				if (response.isSuccess()) {
					mData = (ArrayList<ChannelDescriptionItem>) response.getResponse();
					success = true;
					// The cache insert runs before the description rewrite below.
					if(AddChannelItemList.this.params.get("tag") != null && !AddChannelItemList.this.params.get("tag").equalsIgnoreCase("You might like")){
						MiniWebApplication.ServerChannelDBHelper.insertChannelItem(MiniWebApplication.ServerChannelDB, mData);
					}
					
					for(int i = 0; i< mData.size(); i++){
						ChannelDescriptionItem item = mData.get(i);
						item.setDescription(getResources().getString(R.string.subscriber_count)+MiniWebUtilities.getSubCountDisplay(item.getDescription()));
					}
					return null;
				} else {
					success = false;
					errorMsg = response.getErrorMessage();
				}
			} catch (Exception e) {
				success = false;
				// Any exception is reported with the generic network_error message.
				errorMsg = getResources().getString(R.string.network_error);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			mProgress.setVisibility(View.GONE);

			if (success) {
				// The first page is in; "load more" asks for the next one.
				pageNumber++;
				params.put("page", ""+pageNumber);
				refreshView();
			} else {
				ShowMessage.commonMessage(mContext, errorMsg);
			}
		}
	}
	
	/**
	 * Adds the channel at the given list position on the server.
	 */
	private class AddChannelTask extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Set in doInBackground and read by onPostExecute.
		 */
		ChannelDescriptionItem item;
		String errorMsg = getResources().getString(R.string.channel_add_fail);
		boolean success = false;

		@Override
		protected Integer doInBackground(Integer... param) {
			int position = param[0];
			item = mData.get(position);

			try {
				ResponseData resp;
				String ccid = item.getId();
				// Id "0" marks a feature channel, which uses a different server call; on success
				// its id is replaced with the id the server returns.
				if (!ccid.equals("0")) {
					resp = CommManager.getInstance().addChannel(ccid, item.getTitle());
				} else {
					// This is a feature channel, need to pass feature to id
					// conversion params
					resp = CommManager.getInstance().addFeatureChannel(
							item.getSearchKeyword(), item.getDescription(),
							item.getType(), item.getChannelUrl());
				}
				if (!resp.isSuccess()) {
					success = false;
					errorMsg = getResources().getString(R.string.channel_add_fail);
				} else {
					success = true;
					// Flags the live ChannelHome instance so it knows its channel set changed.
					if (ChannelHome.home != null) {
						ChannelHome.home.isUpdated = true;
					}
					item.setAdded(1);
					// Only non-feature channels have a database row whose status can be updated.
					if (!ccid.equals("0")) {
						MiniWebApplication.ServerChannelDBHelper.updateChannelItemStatus(MiniWebApplication.ServerChannelDB, ccid,
								1);
					} else {
						item.setId((String) resp.getResponse());
					}
				}
			} catch (Exception e) {
				// On an exception success stays false and the channel_add_fail message is shown. The
				// processing flag below is still cleared.
				e.printStackTrace();
			}
			// Runs after both the success path and the exception path.
			item.setProcessing(false);
			return position;
		}

		@Override
		public void onPostExecute(Integer pos) {
			int firstPosition = listv.getFirstVisiblePosition();
			// The +1 skips the header row, and subtracting the first visible position gives the
			// child index; for example, pos 5 with first visible 3 gives child 3.
			int wantedChild = pos + 1 - firstPosition;
			// Check if our item is on screen
			if (wantedChild >= 0 && wantedChild < listv.getChildCount()) {
				View v = listv.getChildAt(wantedChild);
				ImageView addIcon = (ImageView) v
						.findViewById(R.id.channel_add_icon);
				// An added row shows the added icon and hides its preview icon.
				if (item.getAdded() == 1) {
					addIcon.setBackgroundResource(R.drawable.icon_added);
					ImageView preview= (ImageView)v.findViewById(R.id.preivew_icon);
					preview.setVisibility(View.GONE);
				} else {
					addIcon.setBackgroundResource(R.drawable.icon_add);
				}
				ProgressBar prog = (ProgressBar) v
						.findViewById(R.id.add_channel_progressBar);
				prog.setVisibility(View.GONE);
				addIcon.setVisibility(View.VISIBLE);
				v.postInvalidate();
			}
			// The error is shown whether or not the row is on screen.
			if (!success) {
				ShowMessage.commonMessage(AddChannelItemList.this, errorMsg);
			}
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the first-page task is cancelled here.
		if(mTask!=null && mTask.getStatus()==AsyncTask.Status.RUNNING)
			mTask.cancel(true);
		mAdapter.cleanup();
		if(home==this)
			home =null;

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Matches the request code used when the preview was started from a row tap.
		if(requestCode == 10 && resultCode == Activity.RESULT_OK){
			toAddChannelItem.setAdded(1);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Fetches page pageNumber, formats its descriptions and appends the rows to mData and the
	 * adapter. It then decides whether the footer stays.
	 */
	private class GetChannelMoreTask extends
	AsyncTask<Void, Object, ArrayList<ChannelDescriptionItem>> {

private boolean success = false;
private boolean shouldCanceled = false;

@Override
public void onPreExecute() {
	// The skip happens before any request, so success stays false and onPostExecute gets an empty
	// list, which hides the footer.
	if(pageNumber > MAX_PAGE_NUMBER)
		shouldCanceled = true;
	loadMoreButton.setVisibility(View.GONE);
	loadingMoreProgressBar.setVisibility(View.VISIBLE);
}

@Override
public ArrayList<ChannelDescriptionItem> doInBackground(Void... params) {
	ArrayList<ChannelDescriptionItem> channelList = new ArrayList<ChannelDescriptionItem>();
	if(shouldCanceled){
		return channelList;
	}
	try {
		ResponseData response = CommManager.getInstance().retrieveDefaultChannelList(
				AddChannelItemList.this.params);
		if (response.isSuccess()) {
			channelList = (ArrayList<ChannelDescriptionItem>) response.getResponse();
			success = true;
			
			for(int i = 0; i< channelList.size(); i++){
				ChannelDescriptionItem item = channelList.get(i);
				item.setDescription(getResources().getString(R.string.subscriber_count)+MiniWebUtilities.getSubCountDisplay(item.getDescription()));
			}
		} else {
			success = false;
		}
	} catch (Exception e) {
		success = false;
	}
	return channelList;
}

@Override
public void onPostExecute(ArrayList<ChannelDescriptionItem> channelList) {
	if(success){
		// A single row with id "0" and title "null" means there are no more pages. pageNumber
		// jumps to MAX_PAGE_NUMBER so that the increment below pushes it past the limit: 4 becomes
		// 5, which is greater than 4.
		if(channelList.size() == 1 && channelList.get(0).getId().equals("0") &&channelList.get(0).getTitle().equals("null")){
			pageNumber = MAX_PAGE_NUMBER; 
		}else{
			mData.addAll(channelList);
			// After a server fetch, refreshView has copied the rows into the adapter's own list.
			if (mAdapter.getCount() < mData.size())
				for (ChannelDescriptionItem item : channelList)
					mAdapter.add(item);
			mAdapter.notifyDataSetChanged();
		}
		// The page only advances after a successful fetch.
		pageNumber ++;
		params.remove("page");
		params.put("page", ""+pageNumber);
	}
	
	// Example: 25 rows fetched for page 3 leave pageNumber at 4, which is not above 4, so the
	// footer stays. A failed fetch returns an empty list, so it also hides the footer.
	if(pageNumber > MAX_PAGE_NUMBER || channelList.size()  < NUMBER_PER_PAGE){
		loadMore = false;
		if(loadMoreArea.getVisibility() == View.VISIBLE){
			loadMoreArea.setVisibility(View.GONE);
			// Once removed, the footer no longer takes a list position.
			listv.removeFooterView(loadMoreArea);
		}
	}
	else{
		loadMore = true;
		loadMoreArea.setVisibility(View.VISIBLE);
		loadMoreButton.setVisibility(View.VISIBLE);
		loadingMoreProgressBar.setVisibility(View.GONE);
	}
}
}
	

	/**
	 * This method handles quitting the search activity.
	 * 
	 * @param handled
	 *            Whether this request was handled.
	 * @param i
	 *            The intent containing the data to send back to the caller.
	 */
	public void quit(boolean handled, Intent i) {
		// handled selects RESULT_OK; otherwise the caller receives RESULT_CANCELED.
		setResult(handled ? RESULT_OK : RESULT_CANCELED, i);
		finish();
	}
	
}
