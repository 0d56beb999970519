/*
 * Shows channel search results for one query in three tabbed lists, each fed by its own server
 * request, and lets the user preview or add a result. switchListView shows the chosen tab's list
 * and, the first time, starts that tab's AsyncTask. The task fills the tab's data field in the
 * background, and its onPostExecute calls refreshView to push the items into the adapter. Per-tab
 * loading and loaded flags keep each request to one run per activity. Tapping a first-tab row
 * opens a preview whose OK result marks the row added, while AddChannelTask adds a channel on the
 * server and updates its row.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.AddChannelPreviewListAdapter;
import com.velrivik.android.activity.adapter.AddChannelSearchResultListAdapter;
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

public class SearchChannelResult extends Activity {

    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy only while it
     * still points at that instance, so destroying an older instance cannot null out a newer one.
     */
    public static SearchChannelResult home;
    /**
     * Sent as the page parameter of the first-tab request; nothing in this class changes it, so
     * that request always asks for page 1.
     */
    private int pageNumber = 1;
    private int MAX_PAGE_NUMBER = 4;
    private int NUMBER_PER_PAGE = 25;

    /**
     * Result lists per tab. Each background task replaces its field with the server's list, so
     * refreshView re-adds the items into the adapter from whatever list the field holds at that
     * point.
     */
    ArrayList<ChannelDescriptionItem> fromMiniWebData = new ArrayList<ChannelDescriptionItem>();
    ArrayList<ChannelDescriptionItem> fromTwitterData = new ArrayList<ChannelDescriptionItem>();
    ArrayList<ChannelDescriptionItem> fromGoogleData = new ArrayList<ChannelDescriptionItem>();

    ListView fromMiniWebList;
    AddChannelPreviewListAdapter fromMiniWebAdapter;

    ListView fromTwitterList;
    AddChannelSearchResultListAdapter fromTwitterAdapter;

    ListView fromGoogleList;
    AddChannelSearchResultListAdapter fromGoogleAdapter;

    Button fromMiniWebButton;
    Button fromTwitterButton;
    Button fromGoogleButton;

    ProgressBar loadingProgressBar;

    /**
     * Set true by a task's onPostExecute whether the request succeeded or failed, so a failed tab
     * is not retried. Because a failed tab's data list stays empty, switching back to it shows the
     * no-result view.
     */
    boolean fromMiniWebLoaded = false;
    boolean fromTwitterLoaded = false;
    boolean fromGoogleLoaded = false;

    /**
     * True from starting a tab's task until its onPostExecute; it keeps repeated tab taps during a
     * load from starting a second request.
     */
    boolean fromMiniWebLoading = false;
    boolean fromTwitterLoading = false;
    boolean fromGoogleLoading = false;

    /**
     * Tab identifiers passed to switchListView and refreshView.
     */
    private static int fromMiniWeb = 0;
    private static int fromTwitter = 1;
    private static int fromGoogle = 2;

    /**
     * The list currently on screen; the tasks and refreshView compare against it so a finished
     * load hides the progress bar only when its own tab is showing.
     */
    ListView activeList;

    String query;
    
    View noResult;
    
    private Context mContext;
    
    /**
     * Row opened for preview from the first tab, kept so onActivityResult can mark it added when
     * the preview returns RESULT_OK.
     */
    ChannelDescriptionItem toAddChannelDescriptionItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_channel);
        mContext = this;
        home = this;
        // One header view is inflated and added to all three lists; it is made non-clickable, and
        // row positions in the click handler are offset by it.
        View headerView = getLayoutInflater()
                .inflate(R.layout.listview_empty_header, null);
        headerView.setClickable(false);
        // The launching intent must carry a searchValue extra; with no extras at all, getExtras
        // returns null and this line throws.
        query = getIntent().getExtras().getString("searchValue");
        fromMiniWebList = (ListView) this.findViewById(R.id.from_miniweb_list);
        fromTwitterList = (ListView) this.findViewById(R.id.from_twitter_list);
        fromGoogleList = (ListView) this.findViewById(R.id.from_google_list);
        
        fromMiniWebList.addHeaderView(headerView);
        fromTwitterList.addHeaderView(headerView);
        fromGoogleList.addHeaderView(headerView);
        
        loadingProgressBar = (ProgressBar) this.findViewById(R.id.loading_progressBar);
        
        fromMiniWebList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                    long id) {
                // the list has a header view, so item positions are shifted by one
                int index = pos - 1;
                // Out-of-range positions are ignored, including the header itself, which arrives
                // as position 0 and gives index -1.
                if(index < 0 || index  > fromMiniWebData.size()){
                    return;
                }
                ChannelDescriptionItem item = fromMiniWebData.get(index);
                // Rows already marked added do not open the preview again.
                if(item.getAdded() == 1){
                    return;
                }
                toAddChannelDescriptionItem = item;
                String toBeAddedChannelCCID = fromMiniWebData.get(index).getId();
                // Builds an unsaved channel (no local id, dirty, RSS mashup) whose CCID is the
                // result's id, so ChannelRSS can preview it; request code 10 is the one
                // onActivityResult checks. Example: tapping position 3 previews the item at index
                // 2.
                ChannelItem channel = new ChannelItem();
                channel.setTitle(fromMiniWebData.get(index).getTitle());
                channel.setCCID(toBeAddedChannelCCID);
                channel.setId(null);
                channel.setDirty(true);
                channel.setMashType(MashupType.RSS);
                Intent intent = new Intent(SearchChannelResult.this, ChannelRSS.class);
                intent.putExtra("channelItem", channel);
                Analytics.getInstance().trackChannelPreview(channel.getTitle()); 
                SearchChannelResult.this.startActivityForResult(intent, 10);
            }
            
        });
        // The adapters start with the empty data lists and are filled later by refreshView.
        fromMiniWebAdapter = new AddChannelPreviewListAdapter(this, fromMiniWebData);
        fromMiniWebList.setAdapter(fromMiniWebAdapter);

        fromTwitterAdapter = new AddChannelSearchResultListAdapter(this, fromTwitterData);
        fromTwitterList.setAdapter(fromTwitterAdapter);

        fromGoogleAdapter = new AddChannelSearchResultListAdapter(this, fromGoogleData);
        fromGoogleList.setAdapter(fromGoogleAdapter);
        fromMiniWebButton = (Button) this.findViewById(R.id.from_miniweb_button);
        fromTwitterButton = (Button) this.findViewById(R.id.from_twitter_button);
        fromGoogleButton = (Button) this.findViewById(R.id.from_google_button);
        
        // The shared no-result view starts hidden; switchListView and refreshView show it per tab.
        noResult = this.findViewById(R.id.no_search_result);
        noResult.setVisibility(View.GONE);
        
        fromMiniWebButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchListView(fromMiniWeb);

            }

        });
        fromTwitterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchListView(fromTwitter);

            }

        });
        fromGoogleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchListView(fromGoogle);

            }

        });
        
        
        ImageButton backButton = (ImageButton)this.findViewById(R.id.search_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SearchChannelResult.this.finish();
            }
            
        });
        
        
        // Opening on the first tab starts its load at once; the other tabs load only when first
        // selected.
        switchListView(fromMiniWeb);
    }
    
    /**
     * Starts AddChannelTask for the given result; the task's onPostExecute picks the adapter to
     * refresh from the item's type.
     */
    public void addChannel(ChannelDescriptionItem toAdd){
        AddChannelTask task = new AddChannelTask();
        task.execute(toAdd);
    }

    /**
     * Shows the chosen tab's list, hides the other two, restyles the three buttons and records the
     * list in activeList. The progress bar stays visible while that tab is not yet loaded, and a
     * task is started only if none is running. Example: tapping the second tab twice before its
     * load finishes shows the spinner both times but starts one GetTwitterResultAsyncTask.
     */
    private void switchListView(int tab) {
        if (tab == fromMiniWeb) {
            setTabButtonActive(fromMiniWebButton);
            setTabButtonInactive(fromTwitterButton);
            setTabButtonInactive(fromGoogleButton);

            fromMiniWebList.setVisibility(View.VISIBLE);
            fromTwitterList.setVisibility(View.GONE);
            fromGoogleList.setVisibility(View.GONE);
            activeList = fromMiniWebList;
            if (!fromMiniWebLoaded) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                if(!fromMiniWebLoading){
                    fromMiniWebLoading = true;
                    new GetMiniWebResultAsyncTask().execute();
                }
                
            } else {
                loadingProgressBar.setVisibility(View.GONE);
            }
            // A loaded tab with no items swaps its list for the shared no-result view; any other
            // state hides that view.
            if(fromMiniWebLoaded && fromMiniWebData.size() == 0){
                fromMiniWebList.setVisibility(View.GONE);
                noResult.setVisibility(View.VISIBLE);
            }
            else{
                noResult.setVisibility(View.GONE);
            }
        } else if (tab == fromTwitter) {
            setTabButtonInactive(fromMiniWebButton);
            setTabButtonActive(fromTwitterButton);
            setTabButtonInactive(fromGoogleButton);

            fromMiniWebList.setVisibility(View.GONE);
            fromTwitterList.setVisibility(View.VISIBLE);
            fromGoogleList.setVisibility(View.GONE);
            activeList = fromTwitterList;
            if (!fromTwitterLoaded) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                if(!fromTwitterLoading){
                    fromTwitterLoading = true;
                    new GetTwitterResultAsyncTask().execute();
                }
            } else {
                loadingProgressBar.setVisibility(View.GONE);
            }
            if(fromTwitterLoaded && fromTwitterData.size() == 0){
                fromTwitterList.setVisibility(View.GONE);
                noResult.setVisibility(View.VISIBLE);
            }
            else{
                noResult.setVisibility(View.GONE);
            }
        } else if (tab == fromGoogle) {
            setTabButtonInactive(fromMiniWebButton);
            setTabButtonInactive(fromTwitterButton);
            setTabButtonActive(fromGoogleButton);

            fromMiniWebList.setVisibility(View.GONE);
            fromTwitterList.setVisibility(View.GONE);
            fromGoogleList.setVisibility(View.VISIBLE);
            activeList = fromGoogleList;
            if (!fromGoogleLoaded) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                if(!fromGoogleLoading){
                    fromGoogleLoading = true;
                    new GetGoogleResultAsyncTask().execute();
                }
            } else {
                loadingProgressBar.setVisibility(View.GONE);
            }
            if(fromGoogleLoaded && fromGoogleData.size() == 0){
                fromGoogleList.setVisibility(View.GONE);
                noResult.setVisibility(View.VISIBLE);
            }
            else{
                noResult.setVisibility(View.GONE);
            }
        }

    }
    
    /**
     * Styles a tab button as selected with the active background, text shadow and text color;
     * setTabButtonInactive applies the unselected counterpart.
     */
    private void setTabButtonActive(Button btn){
        btn.setBackgroundResource(R.drawable.search_tab_bg_active);
        btn.setShadowLayer(2, 1, 1, Color.parseColor("#ffffff"));
        btn.setTextColor(Color.parseColor("#af4a18"));
    }
    
    private void setTabButtonInactive(Button btn){
        btn.setBackgroundResource(R.drawable.search_tab_bg_inactive);
        btn.setShadowLayer(2, 1, 1, Color.parseColor("#666666"));
        btn.setTextColor(Color.parseColor("#f6f6f6"));
    }

    /**
     * Copies a tab's freshly loaded data into its adapter: the adapter is cleared with cleanup,
     * each item of the data field is added, and the adapter is notified. A response holding
     * exactly one item with id "0" and title "null" is treated as a no-result marker. The field is
     * then replaced by an empty list, so nothing is added, and if that tab is on screen its list
     * is hidden and the no-result view shown.
     */
    public void refreshView(int tab) {
    	
        if(tab == fromMiniWeb){
            if (fromMiniWebData != null) {
                fromMiniWebAdapter.cleanup();
                if(fromMiniWebData.size() == 1 && fromMiniWebData.get(0).getId().equals("0") && fromMiniWebData.get(0).getTitle().equals("null")){
                	//no_result
                	fromMiniWebData = new ArrayList<ChannelDescriptionItem>();
                	if(activeList == fromMiniWebList){
                	    runOnUiThread(new Runnable(){

                            @Override
                            public void run() {
                                fromMiniWebList.setVisibility(View.GONE);
                                noResult.setVisibility(View.VISIBLE);                     
                            }
                	   });
                	}
                }
                for (int i = 0; i < fromMiniWebData.size(); i++) {
                    fromMiniWebAdapter.add(fromMiniWebData.get(i));
                }
                fromMiniWebAdapter.notifyDataSetChanged();
                // The spinner is hidden only if this tab is the one showing, since another tab may
                // still be loading.
                if (activeList == fromMiniWebList)
                    loadingProgressBar.setVisibility(View.GONE);
               
            }

        }

        else if(tab == fromTwitter){
            if (fromTwitterData != null) {
                fromTwitterAdapter.cleanup();
                // Same no-result marker check as the first tab.
                if(fromTwitterData.size() == 1 && fromTwitterData.get(0).getId().equals("0") && fromTwitterData.get(0).getTitle().equals("null")){
                	//no_result
                	fromTwitterData = new ArrayList<ChannelDescriptionItem>();
                	if(activeList == fromTwitterList){
                	    runOnUiThread(new Runnable(){

                            @Override
                            public void run() {
                                fromTwitterList.setVisibility(View.GONE);
                                noResult.setVisibility(View.VISIBLE);                     
                            }
                       });
                	     
                	}
                }
                for (int i = 0; i < fromTwitterData.size(); i++) {
                    fromTwitterAdapter.add(fromTwitterData.get(i));
                }
                fromTwitterAdapter.notifyDataSetChanged();
                if (activeList == fromTwitterList)
                    loadingProgressBar.setVisibility(View.GONE);
                
            }

        }

        else if(tab == fromGoogle){
            if (fromGoogleData != null) {
                fromGoogleAdapter.cleanup();
                // Same no-result marker check as the first tab.
                if(fromGoogleData.size() == 1 && fromGoogleData.get(0).getId().equals("0") && fromGoogleData.get(0).getTitle().equals("null")){
                	//no_result
                	fromGoogleData = new ArrayList<ChannelDescriptionItem>();
                	if(activeList == fromGoogleList){
                        runOnUiThread(new Runnable(){

                            @Override
                            public void run() {
                                fromGoogleList.setVisibility(View.GONE);
                                noResult.setVisibility(View.VISIBLE);                     
                            }
                       });
                        
                	}
                }
                for (int i = 0; i < fromGoogleData.size(); i++) {
                    fromGoogleAdapter.add(fromGoogleData.get(i));
                }
                fromGoogleAdapter.notifyDataSetChanged();

                if (activeList == fromGoogleList)
                    loadingProgressBar.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Runs the first-tab search off the UI thread. doInBackground writes fromMiniWebData or
     * errorMsg, and onPostExecute reads them on the UI thread after it finishes. When offline, the
     * request is skipped and the no-connection string becomes the error.
     */
    private class GetMiniWebResultAsyncTask extends AsyncTask<Object, Object, String> {
        String errorMsg = null;

        protected String doInBackground(Object... params) {
        	if (!MiniWebApplication.isOnline()) {
                errorMsg = getResources().getString(R.string.no_connection);
            } else {
            	HashMap<String,String> para = new HashMap<String,String>();
            	para.put("tab", "miniweb");
            	para.put("keyword", query);
            	// The first tab is the only request sent with a page number.
            	para.put("page", String.valueOf(pageNumber));
            	ResponseData response = new CommManager(mContext).retrieveDefaultChannelList(para);
            	if (response.isSuccess()) {
            	    fromMiniWebData = (ArrayList<ChannelDescriptionItem>)response.getResponse();
            	    ChannelDescriptionItem item;
            	    
            	    // Each item's description is passed to getSubCountDisplay and replaced by the
            	    // subscriber_count label followed by that result.
            	    for(int i=0; i<fromMiniWebData.size(); i++){
            	    	item = fromMiniWebData.get(i);
            	    	item.setDescription(getResources().getString(R.string.subscriber_count) + MiniWebUtilities.getSubCountDisplay(item.getDescription()));
            	    }
            	    
            	} else {
            	    errorMsg = response.getErrorMessage();
            	}
            }
            // The return value is not used; onPostExecute works from the fields.
            return "";
        }

        protected void onPostExecute(String result) {
        	// Marked loaded even on error, so this tab is never requested again in this activity.
        	fromMiniWebLoaded = true;
        	fromMiniWebLoading = false;
            // On error the message is shown and the adapter is left as it is; otherwise
            // refreshView moves the new data into the adapter.
            if (errorMsg != null) {
                ShowMessage.commonMessage(SearchChannelResult.this, errorMsg);
                if (activeList == fromMiniWebList)
                    loadingProgressBar.setVisibility(View.GONE);
            } else {
            	SearchChannelResult.this.refreshView(fromMiniWeb);
            }
        }
    }

    /**
     * Same flow as the first-tab task for the second tab, sending tab "t" and no page number.
     */
    private class GetTwitterResultAsyncTask extends AsyncTask<Object, Object, String> {
        String errorMsg = null;

        protected String doInBackground(Object... params) {
        	if (!MiniWebApplication.isOnline()) {
                errorMsg = getResources().getString(R.string.no_connection);
            } else {
            	HashMap<String,String> para = new HashMap<String,String>();
            	para.put("tab", "t");
            	para.put("keyword", query);
            	ResponseData response = new CommManager(mContext).retrieveDefaultChannelList(para);
            	if (response.isSuccess()) {
            		fromTwitterData = (ArrayList<ChannelDescriptionItem>)response.getResponse();
            	} else {
            	    errorMsg = response.getErrorMessage();
            	}
            }
            return "";
        }

        protected void onPostExecute(String result) {
        	fromTwitterLoaded = true;
        	fromTwitterLoading = false;
            if (errorMsg != null) {
                ShowMessage.commonMessage(SearchChannelResult.this, errorMsg);
                if (activeList == fromTwitterList)
                    loadingProgressBar.setVisibility(View.GONE);
            } else {
                
            	SearchChannelResult.this.refreshView(fromTwitter);
            	
            }
        }
    }
    
    /**
     * Same flow for the third tab, sending tab "google" and no page number.
     */
    private class GetGoogleResultAsyncTask extends AsyncTask<Object, Object, String> {
        String errorMsg = null;

        protected String doInBackground(Object... params) {
        	if (!MiniWebApplication.isOnline()) {
                errorMsg = getResources().getString(R.string.no_connection);
            } else {
            	HashMap<String,String> para = new HashMap<String,String>();
            	para.put("tab", "google");
            	para.put("keyword", query);
            	ResponseData response = new CommManager(mContext).retrieveDefaultChannelList(para);
            	if (response.isSuccess()) {
            		fromGoogleData = (ArrayList<ChannelDescriptionItem>)response.getResponse();
            	} else {
            	    errorMsg = response.getErrorMessage();
            	}
            }
            return "";
        }

        protected void onPostExecute(String result) {
        	fromGoogleLoaded = true;
        	fromGoogleLoading = false;
            if (errorMsg != null) {
                ShowMessage.commonMessage(SearchChannelResult.this, errorMsg);
                if (activeList == fromGoogleList)
                    loadingProgressBar.setVisibility(View.GONE);
            } else {
            	SearchChannelResult.this.refreshView(fromGoogle);
            }
        }
    }
    
    /**
     * When the preview started from a first-tab row returns RESULT_OK, that row's item is marked
     * added and the adapters are told to redraw so its added state shows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            toAddChannelDescriptionItem.setAdded(1);
            fromMiniWebAdapter.notifyDataSetChanged();
            fromTwitterAdapter.notifyDataSetChanged();
            fromMiniWebAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finishes the activity, passing RESULT_OK or RESULT_CANCELED with the given intent back to
     * the caller.
     */
    public void quit(boolean result, Intent intent) {
        setResult(result ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        finish();
    }
    
    /**
     * Releases each adapter through cleanup, and drops the static handle if it still refers to
     * this instance.
     */
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	fromMiniWebAdapter.cleanup();
    	fromTwitterAdapter.cleanup();
    	fromGoogleAdapter.cleanup();
    	if(home == this){
    		home = null;
    	}
    }

    /**
     * Adds one search result as a channel on the server off the UI thread, then refreshes the row
     * in the adapter matching the item's type. errorMsg starts as the add-failure text and success
     * as false, so any path that does not reach success = true, including an exception, ends with
     * that message shown.
     */
    private class AddChannelTask extends AsyncTask<Object, Void, ChannelDescriptionItem> {
        String errorMsg = getResources().getString(R.string.channel_add_fail);
        ChannelDescriptionItem item;
        boolean success = false;
        @Override
        protected ChannelDescriptionItem doInBackground(Object... param) {
            ChannelDescriptionItem item = (ChannelDescriptionItem)param[0];
            
            String ccid;
            try {
            	ResponseData resp;
            	ccid = item.getId();
            	// An id of "0" marks a result without a server channel id: it is added through
            	// addFeatureChannel from its keyword, description, type and URL, and on success
            	// the response becomes its id. Other ids are added by CCID, and on success the
            	// local server-channel table entry gets status 1.
            	if(!ccid.equals("0")){
            		resp = CommManager.getInstance().addChannel(ccid, item.getTitle());
            	}
            	else{
            		resp = CommManager.getInstance().addFeatureChannel(item.getSearchKeyword(), item.getDescription(), item.getType(), item.getChannelUrl());
            	}
                if (!resp.isSuccess()) {
                    success = false;
                    errorMsg = getResources().getString(R.string.channel_add_fail);
                } else {
                    success = true;
                    
                    
                    // Flags the channel home screen, if one is alive, so it knows its channel set
                    // changed.
                    if(ChannelHome.home != null){
                    	ChannelHome.home.isUpdated = true;                    	
                    }
                    item.setAdded(1);
                    if(!ccid.equals("0"))
                    MiniWebApplication.ServerChannelDBHelper.updateChannelItemStatus(MiniWebApplication.ServerChannelDB, ccid, 1);
                    else
                     item.setId((String)resp.getResponse());
                }
            }catch(Exception e) {
                // Exceptions are printed and swallowed, so the item is still returned with
                // processing cleared and onPostExecute still updates its row.
                e.printStackTrace();
            }
            
            // Cleared on success and failure alike so the row leaves its processing state.
            item.setProcessing(false);
            return item;
        }

        public void onPostExecute(ChannelDescriptionItem toAdd) {
        	// Routes the update by the item's type: "r" and "w" go to the first-tab adapter,
        	// "gRss" to the third, and "t" and "sina" to the second. Other types update no list,
        	// but a failure is still reported.
        	if(toAdd.getType().equals("r")||toAdd.getType().equals("w")){
        		SearchChannelResult.this.fromMiniWebAdapter.updateItemStatus(toAdd);
        		SearchChannelResult.this.fromMiniWebAdapter.notifyDataSetChanged();
        	}
        	else if (toAdd.getType().equals("gRss")) {
        		SearchChannelResult.this.fromGoogleAdapter.updateItemStatus(toAdd);
        		SearchChannelResult.this.fromGoogleAdapter.notifyDataSetChanged();

			}
        	else if (toAdd.getType().equals("t") || toAdd.getType().equals("sina")) {
        		SearchChannelResult.this.fromTwitterAdapter.updateItemStatus(toAdd);
        		SearchChannelResult.this.fromTwitterAdapter.notifyDataSetChanged();
			}
            if (!success) {
                ShowMessage.commonMessage(SearchChannelResult.this, errorMsg);
            }
        }
    }
}
