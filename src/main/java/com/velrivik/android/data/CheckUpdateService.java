/*
 * Runs one background sync pass that pulls changed channel content, notes and readable article
 * pages from the server into local databases, then downloads missing channel and article images
 * for offline use. onHandleIntent starts syncAllContent only when the app is online and not in
 * offline mode. syncAllContent calls syncUpdatedChannel first, then syncNotes and
 * syncReadabilityPages if the article preference allows, then syncChannelImage, and
 * syncReadabilityImage only when the article step also ran. Every step checks the shared volatile
 * serviceCanceled flag, so cancelService, reachable through the binder, stops work between items.
 * Progress goes out as broadcasts on one action whose syncPhase extra is 1 at start, 2 while
 * processing (with contentType, maxCount and currIndex), 4 per finished channel and 3 at the end.
 */
package com.velrivik.android.data;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.velrivik.android.Constants;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.component.MiniWebIntentService;
import com.velrivik.android.data.type.CategoryItem;
import com.velrivik.android.data.type.ChannelDescriptionItem;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.MashupType;
import com.velrivik.android.data.type.RSSItem;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.type.WebContent;
import com.velrivik.android.data.util.Md5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CheckUpdateService extends MiniWebIntentService {
	
    /**
     * Static so other components can see whether a pass is in progress. It is set true when
     * syncAllContent starts and reset to false in its finally block, even after an exception.
     */
    public static boolean syncRunning = false;
    /**
     * Volatile because cancelService may be called from a bound client's thread while the worker
     * thread is polling it. It is reset to false at the start of each handled intent and set true
     * by cancelService, including by syncAllContent itself once a pass finishes.
     */
    public volatile boolean serviceCanceled = false;
	/**
	 * Chooses the argument passed to cleanImageCache when a pass ends: true gives 1, false gives
	 * 7. It is cleared before each image step and set only if that step ran without cancellation.
	 * When no image step runs, it keeps its value from an earlier pass on this instance.
	 */
	public boolean offlineImageSyncFinished = false;
	
    /**
     * Created anew in onHandleIntent before any sync and shared by the image steps and
     * CleanImageCacheAsyncTask, so those must not run before an intent has been handled.
     */
    private OfflineImageDatabaseHelper imageHelper;
    private String LOG_TAG = "CheckUpdateService";
	/**
	 * Gates only the timing logs in syncReadabilityPages and syncReadabilityImage; the Log.i start
	 * and duration lines are written regardless.
	 */
	boolean ENABLE_LOG = false;
	
    private final IBinder mBinder = new serviceBinder();
    /**
     * Batch size for readability requests, read from an integer resource; syncReadabilityPages
     * sends a request each time this many URLs have been collected.
     */
    private int MAX_PAGES_PER_REQUEST = MiniWebApplication
			.getAppContext().getResources().getInteger(R.integer.bactch_readability);
	/**
	 * Minimum age before syncContentCenterChannels refetches the server catalogue, compared
	 * against toMillis values.
	 */
	private static long UPDATES_CHECK_INTERVAL = Constants.UPDATES_CATEGORY_INTERVAL;
	
    public CheckUpdateService() {
        super("CheckUpdateService");
    }
    
    /**
     * Returns the running service itself, so a bound client can read its flags or call
     * cancelService directly.
     */
    public class serviceBinder extends Binder {
        public CheckUpdateService getService() { 
            return CheckUpdateService.this;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

	@Override
	public void onHandleIntent(Intent intent) {
		// Nothing happens when offline. The cancel flag is cleared first because the previous pass
		// leaves it true through cancelService.
		if(MiniWebApplication.isOnline() && !MiniWebApplication.isOfflineMode()) {
			serviceCanceled = false;
			
			imageHelper = new OfflineImageDatabaseHelper();
			
			syncAllContent();
        }
	}
	
	private void syncAllContent(){
		if(!serviceCanceled){
			try{
				syncRunning = true;
				
		    	// broadcast update download start
		    	Intent intent = new Intent();
		    	intent.setAction("com.webnovahk.android.updateProgress");
		    	intent.putExtra("syncPhase", 1); // pull to refresh start
		    	sendBroadcast(intent);
		    	
		    	boolean articleSync = false;

		    	// send and get channel update
		    	syncUpdatedChannel();
				// Notes and readability pages are fetched only when toPerformArticleSync allows
				// it. articleSync remembers this, so the article image step runs only in a pass
				// that also ran the article step.
				if(toPerformArticleSync()) {
		    		articleSync = true;
					syncNotes();
			    	syncReadabilityPages();
				}
				
		    	if(toPerformChannelImageSync()) {
					offlineImageSyncFinished = false;
		    		syncChannelImage();
		    		// A cancelled image step leaves the flag false, which later selects the larger
		    		// cleanup argument.
		    		if(!serviceCanceled)
		    			offlineImageSyncFinished = true;
		    	}
		    	if(articleSync && toPerformArticleImageSync()){
					offlineImageSyncFinished = false;
		    		syncReadabilityImage();
		    		if(!serviceCanceled)
		    			offlineImageSyncFinished = true;
		    	}
			
			} catch (Exception e) {
				// Any exception, for example a non-numeric note version from syncNotes, skips the
				// remaining steps of this pass but still reaches the finally block.
				e.printStackTrace();
			} finally{
				syncRunning = false;
				
				// The finish broadcast is sent only for a pass that was not cancelled; a cancelled
				// pass sends no phase 3. Marking the service cancelled here means later calls to
				// the sync methods on this instance do nothing until onHandleIntent clears the
				// flag.
				if(!serviceCanceled){
					Intent intent = new Intent();
			    	intent.setAction("com.webnovahk.android.updateProgress");
			    	intent.putExtra("syncPhase", 3); // pull to refresh finished
			    	sendBroadcast(intent);
			    	
					// Stop the service
					cancelService();
				}
		    	// Cleanup runs even after cancellation: with a completed image step the helper is
		    	// given 1, otherwise 7.
		    	if(offlineImageSyncFinished)
		    		cleanImageCache(1);
		    	else
		    		cleanImageCache(7);
			}
		}
    }
	
	/**
	 * Runs cleanOfflineImageTable on an AsyncTask thread, so the end of syncAllContent does not
	 * wait for it. The single Integer parameter is the period chosen there.
	 */
	private class CleanImageCacheAsyncTask extends AsyncTask<Integer, Object, Object> {
		 @Override
		 protected Object doInBackground(Integer... params) {
	    	imageHelper.cleanOfflineImageTable(params[0]);
	    	return null;
		 }
	 }
    
	void cleanImageCache(int period){
		new CleanImageCacheAsyncTask().execute(period);
	}

	/**
	 * Runs syncContentCenterChannels off the calling thread and ignores its parameters.
	 */
	private class SyncContentCenterChannelsAsyncTask extends AsyncTask<Object, Object, Object> {
		@Override
		 protected Object doInBackground(Object... params) {
			 syncContentCenterChannels();
			return null;
		 }
	}

	/**
	 * Needs a stored cur_user_name; without one nothing is broadcast. When a user is signed in, it
	 * always sends updateNoteHome. Success is true only if a newer server version was found and
	 * NoteSyncUtility reported success, so after a failure the same version is tried again next
	 * time. Example: server 5 and local 4 gives a sync and stores 5 on success; server 4 and local
	 * 4 skips the sync and reports false.
	 */
	public void syncNotes() throws Exception {
		if(!serviceCanceled){
			String userName = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("cur_user_name", null);
			if(userName != null){
		        Intent intent = new Intent();
		        intent.setAction("com.webnovahk.android.updateProgress");
		        intent.putExtra("syncPhase", 2); // Process content
		        intent.putExtra("contentType", "note");
		        intent.putExtra("maxCount", 0);
		        sendBroadcast(intent);
		        boolean success = false;
				// Check the server note version and sync when it is newer
				ResponseData rst = CommManager.getInstance().retrieveNoteVersion();
		        if(rst.isSuccess()){
		        	String vstr = (String) rst.getResponse();
		        	// Integer.parseInt throws on a non-numeric reply, which propagates out of
		        	// syncNotes and ends the rest of syncAllContent's steps.
		        	int fetchedVersion = Integer.parseInt(vstr);
		        	int currVersion = MiniWebApplication.getNoteVersion();
		        	if(fetchedVersion > currVersion){
		        		// Sync with fetched version 
		        		NoteSyncUtility syncUtil = NoteSyncUtility.getInstance();
		        		success = syncUtil.syncNotes();
		        		if(success)
		        			MiniWebApplication.setNoteVersion(fetchedVersion);
		        	}
		        }
		        // send broadcast when note fragment can be built completely or failed built
		        Intent noteIntent = new Intent();
		        noteIntent.setAction("com.webnovahk.android.updateNoteHome");
		        noteIntent.putExtra("success", success);
		        sendBroadcast(noteIntent);
			}
		}
	}
	
	public void syncContentCenterChannels(){
		Time now = new Time();
		now.setToNow();
		long last_update_time = MiniWebApplication.getContentCenterUpdateTime();
		if(last_update_time == 0 ||
		   last_update_time + UPDATES_CHECK_INTERVAL < now.toMillis(true)){
		    ResponseData rst = CommManager.getInstance().retrieveDefaultChanneTaglList();
		    // The channel list is fetched before the tables are cleared, so a failed request keeps
		    // the old catalogue.
		    ResponseData items = rst.isSuccess() ? CommManager.getInstance().retrieveDefaultChannelItemList() : null;
		    // Both lists must succeed before the tables are cleared and refilled. The update time
		    // is stored only then, so a failed fetch is retried on the next call.
		    if(rst.isSuccess() && items.isSuccess()){
		    	ArrayList<CategoryItem> data = (ArrayList<CategoryItem>) rst.getResponse();
		    	MiniWebApplication.ServerChannelDBHelper.clear(MiniWebApplication.ServerChannelDB);
		    	MiniWebApplication.ServerChannelDBHelper.insertChannelCategory(MiniWebApplication.ServerChannelDB, data);
		    	ArrayList<ChannelDescriptionItem> list = (ArrayList<ChannelDescriptionItem>) items.getResponse();
		    	MiniWebApplication.ServerChannelDBHelper.insertChannelItem(
		    			MiniWebApplication.ServerChannelDB,list);
		    	now.setToNow();
		    	MiniWebApplication.setContentCenterUpdateTime(now.toMillis(true));
		    } 
		}
		// Runs whether or not the catalogue was refreshed. Every catalogue item is first reset to
		// not added, then each local channel's CCID gets status 1, so channels removed locally
		// lose the mark.
		MiniWebApplication.ServerChannelDBHelper.setChannelItemNotAdded(
				MiniWebApplication.ServerChannelDB);
	    ArrayList<ChannelItem> list = MiniWebApplication.MyDBHelper.getAllChannels(
	    		MiniWebApplication.MyDB);
	    for (int i = 0; i < list.size(); i++) {
	    	String CCID = list.get(i).getCCID();
	    	MiniWebApplication.ServerChannelDBHelper.updateChannelItemStatus(
	    			MiniWebApplication.ServerChannelDB, CCID, 1);
	    }
	}
	
	
	/**
	 * Fetches new content for each channel that MyDBHelper reports as needing an update, sending
	 * one phase 4 broadcast per channel with success 1 or 0. RSS channels get their item list; web
	 * clip channels get their HTML wrapped in a WebContent. Other mash types are left untouched
	 * and reported as successful. After a cancel, the loop still walks the remaining channels but
	 * only reports each one as failed, so listeners receive a result for every channel.
	 */
	public void syncUpdatedChannel() {
	    	// send progress to ui
	    	if (serviceCanceled) 
	    		return;
			long start = System.currentTimeMillis();
			Log.i(LOG_TAG , "syncDirtyChannel: start" + start );
		        Intent intent = new Intent();
		        intent.setAction("com.webnovahk.android.updateProgress");
		        intent.putExtra("syncPhase", 2); // Process content
		        intent.putExtra("contentType", "channelContent");
		        intent.putExtra("maxCount", 0);
		        sendBroadcast(intent);
		    	ArrayList<ChannelItem> channels = MiniWebApplication.MyDBHelper.getChannelsToBeUpdate(
		    			MiniWebApplication.MyDB);
		    	int size = channels.size();
		    	
		    	for (int i = 0; i< size; i++) {
                      if (serviceCanceled) {
                    	//  send progress to ui
                          Intent finishedIntent = new Intent();
                          finishedIntent.setAction("com.webnovahk.android.updateProgress");
                          finishedIntent.putExtra("syncPhase", 4); // Finish a channel
                          finishedIntent.putExtra("channelId", channels.get(i).getId());
                          finishedIntent.putExtra("success", 0);
                          sendBroadcast(finishedIntent);
                          continue;
                      }
		        	String channelId = channels.get(i).getId();
		        	String channelTitle = channels.get(i).getTitle();
		        	String url = channels.get(i).getUrl();
		        	int order = channels.get(i).getOrder();
		        	boolean success = true;

		        	// Any exception from the server call or the database work marks this channel
		        	// failed without stopping the loop.
		        	try{
			        	if (channels.get(i).getMashType() == MashupType.RSS){
			    			ResponseData rspsInside = CommManager.getInstance().retrieveRSSList(channelId);
			    			
			    	    		if(rspsInside.isSuccess()) {
			                          @SuppressWarnings("unchecked")
			                          ArrayList<RSSItem> webData = (ArrayList<RSSItem>) rspsInside.getResponse();
			                          // A successful response carrying a null list still counts as
			                          // failure and leaves the channel dirty.
			                          if (webData != null) {
			                        	  // Marking the channel clean and storing its items share
			                        	  // one transaction, so the channel stays dirty for the
			                        	  // next pass if the update throws before
			                        	  // setTransactionSuccessful.
			                        	  MiniWebApplication.MyDB.beginTransaction();
				                          try {
				                          	//mark channel dirty false
				                        	  MiniWebApplication.MyDBHelper.markChannelClean(
				                        			  MiniWebApplication.MyDB, channelId);
				                         
				                         //update rss by channel
				                         MiniWebApplication.MyDBHelper.updateRSSByChannel(
				                        		 MiniWebApplication.MyDB, channelId, order, webData);

				                         MiniWebApplication.MyDB.setTransactionSuccessful();
				                          } finally{
				                        	  MiniWebApplication.MyDB.endTransaction();
				                         }
			                          } else {
			                              success = false;

			                          }
			                      } else {
			                          success = false;
			                      }
			    		}
			        	else if (channels.get(i).getMashType() == MashupType.WEB_CLIP) {
			    			ResponseData rspsInside = CommManager.getInstance().retrieveContent(channelId);
			    			if(rspsInside.isSuccess()) {
				                          String html = (String) rspsInside.getResponse();
	
				                          WebContent data = new WebContent();
					                         data.setCramID(channelId);
					                         data.setTitle(channelTitle);
					                         data.setUrl(url);
					                         data.setHTML(html);
					                         
					                         
					                         // Same transaction pattern as for RSS: the clean mark
					                         // is committed only together with the stored clip.
					                         MiniWebApplication.MyDB.beginTransaction();
					                         try {
					                        	//mark channel dirty false
					                        	 MiniWebApplication.MyDBHelper.markChannelClean(
					                        			 MiniWebApplication.MyDB, channelId);
					                         	//add webclip
					                        	 MiniWebApplication.MyDBHelper.updateWebClip(
					                        			 MiniWebApplication.MyDB, data);
					                         		
	
					                         	MiniWebApplication.MyDB.setTransactionSuccessful();
					                         } finally {
					                        	 MiniWebApplication.MyDB.endTransaction();
					                         }
				                      } else {
				                          success = false;
	
				                      }
			    		}
		        	} catch (Exception e) {
						e.printStackTrace();
						success = false;
			        }

		            // send progress to ui
			        Intent progressIntent = new Intent();
			        // currIndex is 1-based, so with 3 channels listeners see 1 of 3, 2 of 3 and 3
			        // of 3.
			        progressIntent.setAction("com.webnovahk.android.updateProgress");
			        progressIntent.putExtra("syncPhase", 2); // Process content
			        progressIntent.putExtra("contentType", "channelContent");
			        progressIntent.putExtra("maxCount", size);
			        progressIntent.putExtra("currIndex", i+1);
			        sendBroadcast(progressIntent); 
			        
			        //send one channel finish update
			        Intent finishedIntent = new Intent();
			        finishedIntent.setAction("com.webnovahk.android.updateProgress");
			        finishedIntent.putExtra("syncPhase", 4); // Finish a channel
			        finishedIntent.putExtra("channelId", channels.get(i).getId());
			        finishedIntent.putExtra("success", success ? 1 : 0);
			        sendBroadcast(finishedIntent);
		    	}
	}
	
	/**
	 * Keeps the readability store aligned with the current RSS links. Links already stored are
	 * kept, stored pages no longer linked are deleted, and new links are fetched in batches, with
	 * single-page requests as a fallback. Progress uses contentType page, with maxCount equal to
	 * the number of distinct new links and a currIndex that keeps counting from the batch phase
	 * into the fallback phase.
	 */
	public void syncReadabilityPages() {
		if (!serviceCanceled) {
			//add begin page broadcast to response the sync images of page
	        Intent intent = new Intent();
	        intent.setAction("com.webnovahk.android.updateProgress");
	        intent.putExtra("syncPhase", 2); // Process content
	        intent.putExtra("contentType", "begin_page");
	        intent.putExtra("maxCount", 0);
	        sendBroadcast(intent);
	
	        long stepStart = System.currentTimeMillis();
	        
			// Initialize a map for delete single page
			HashMap<String, WebContent> pageHashMap = MiniWebApplication.MyReadDBHelper
					.getAllReadabilityToCheckDirty(MiniWebApplication.MyReadDB);
			if (ENABLE_LOG)
				Log.e(LOG_TAG, "getAllReadabilityToCheckDirty: "+ 
						(System.currentTimeMillis()-stepStart));
			stepStart = System.currentTimeMillis();
			
			// Get all RSS URL from RSSItem
			ArrayList<String> RSSLinksList = MiniWebApplication.MyDBHelper
					.getAllRSSLink(MiniWebApplication.MyDB);
	
			if (ENABLE_LOG)
				Log.e(LOG_TAG, "getAllRSSLink: " + 
						(System.currentTimeMillis()-stepStart));
			
			// Prepare to build batch HashMap for readability server 
			HashMap<String, String> batchQueue = new HashMap<String, String>();
			ArrayList<String> URLQueue = new ArrayList<String>();
			
			// Process rss link, if not found in database, put into batch list
			// else, mark the page as not dirty
	        stepStart = System.currentTimeMillis();
	        // Example: for links a, b, a where a is stored and b is not, a is marked not dirty
	        // twice and b enters both queues once. Empty strings and the literal "null" are
	        // skipped, and duplicate new links are caught through their MD5 key.
	        for(int i = 0; i < RSSLinksList.size(); i++){
				if(!serviceCanceled){
					try{
						String url = RSSLinksList.get(i);
						if(!url.equals("") && !url.equals("null")){
							if(pageHashMap.containsKey(url)){
								pageHashMap.get(url).setDirty(false);
							}else{
								String md5Url = Md5.getMD5(url.getBytes());
								if(!batchQueue.containsKey(md5Url)){
									batchQueue.put(md5Url, url);
									URLQueue.add(url);
								}
							}
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				} else{
					return;
				}
					
			}
	        // clean deleted page
			ArrayList<String> URLToBeDeleted = new ArrayList<String>();
			// Pages not matched by any link keep the dirty flag they came with from
			// getAllReadabilityToCheckDirty; those still dirty are deleted here.
			Iterator<Map.Entry<String, WebContent>> iterator = pageHashMap.entrySet().iterator();
	        while (iterator.hasNext()) {
	            Map.Entry<String, WebContent> pairs = iterator.next();
	            WebContent page = pairs.getValue();
	            if(page.isDirty()){
		            URLToBeDeleted.add(page.getUrl());
	            }
	        }
			if (ENABLE_LOG)
				Log.e(LOG_TAG,"hasReadabilityByURL before update DB: " +  (System.currentTimeMillis()-stepStart));
	        
	        // delete dirty articles
			MiniWebApplication.MyReadDBHelper.cleanReadabilityTable(
					MiniWebApplication.MyReadDB, URLToBeDeleted);
			if (ENABLE_LOG)
				Log.e(LOG_TAG,"hasReadabilityByURL: " +  (System.currentTimeMillis()-stepStart));
			
			//Send batch call for RSSLink
			ArrayList<String> URLQueueSmallList = new ArrayList<String>();
			long start = System.currentTimeMillis();
			Log.i(LOG_TAG, "syncReadabilityPages: start batch update:" + start);
			// Fixed before batching, because the batch loop removes entries; maxCount therefore
			// stays the initial count of distinct new links.
			int totalTimes = batchQueue.size();
			int i = 1;
			int j = 1;
			int k = 0;
			// URLs are collected until k reaches a multiple of MAX_PAGES_PER_REQUEST or the end of
			// the queue. Then one request is sent and j moves to the next multiple. Example with a
			// batch size of 10 and 25 URLs: requests go out at k = 10, 20 and 25, carrying 10, 10
			// and 5 URLs.
			for (k = 1; k <= URLQueue.size(); k++) {
				if (!serviceCanceled) {
					boolean doIt = false;
					try {
						if (k < MAX_PAGES_PER_REQUEST * j ) {
							URLQueueSmallList.add(URLQueue.get(k-1));
						} else {
							URLQueueSmallList.add(URLQueue.get(k-1));
							doIt = true;
						} 
						if (k != URLQueue.size() && !doIt){
							continue;
						} else {
							j++;
						}
		
						// Send the batch request when the fragment is full
						// or this is the last URL in the queue
						String result;
					
						result = CommManager.getInstance().batchGetReadabilityContent(
								URLQueueSmallList);
						// Cleared after a completed call, so parsing errors below do not carry
						// URLs over. If the call itself throws, the URLs stay in the list and are
						// sent again with the next batch.
						URLQueueSmallList.clear();
						
						//Parse to json array
						JSONArray items = new JSONArray(result);
						ArrayList<WebContent> pagesToInsert = new ArrayList<WebContent>();
						
						// Put into local database
						for (int j1 = 0; j1 < items.length(); j1++) {
							WebContent webData = new WebContent();
							webData.setTitle(items
									.getJSONObject(j1).getString("title"));
							String tempURL = items
									.getJSONObject(j1).getString("url");
							webData.setUrl(tempURL);
							webData.setHTML(items
									.getJSONObject(j1).getString("content"));
							if (items.getJSONObject(j1).getBoolean("success"))
									webData.setSuccess(true);
							else
									webData.setSuccess(false);
							
							// Image URLs are joined with commas, which syncReadabilityImage later
							// splits and decodes. A missing or malformed images array leaves the
							// string empty.
							String imagesList = "";
							try {
									JSONArray imagesNodes = items
											.getJSONObject(j1).getJSONArray("images");
									for (int img = 0; img < imagesNodes.length(); img++) {
											imagesList = imagesList + imagesNodes.getString(img);
											if(img != imagesNodes.length() - 1)
												imagesList = imagesList + ",";
									}
							} catch (Exception e) {
									// no images
							}
							webData.setImages(imagesList);
							pagesToInsert.add(webData);
							// Removing the returned URL's MD5 marks that link as done. A link the
							// server did not return, or returned under a different URL, stays
							// queued for a single fetch below.
							batchQueue.remove(Md5.getMD5(tempURL.getBytes()));
								
							Intent intentBatchIndex = new Intent();
							intentBatchIndex.setAction("com.webnovahk.android.updateProgress");
							intentBatchIndex.putExtra("syncPhase", 2); // Process content
							intentBatchIndex.putExtra("contentType", "page");
							intentBatchIndex.putExtra("maxCount", totalTimes);
							intentBatchIndex.putExtra("currIndex", i);
							i++;
							sendBroadcast(intentBatchIndex);
						}
						// The whole batch is written in one call after all items are parsed, so a
						// JSON error in any item stores none of that batch.
						MiniWebApplication.MyReadDBHelper.addReadabilityPages(
								MiniWebApplication.MyReadDB, pagesToInsert);
					} catch (JSONException e) {
							e.printStackTrace();
					} catch (Exception e) {
							e.printStackTrace();
					}
				} else{
					return;
				}
			}
			
			Log.i(LOG_TAG, "syncReadabilityPages: batch update duration:" + (System.currentTimeMillis() -start ));
			// Fallback: each link still in batchQueue is fetched on its own. The progress
			// broadcast is sent before the request, so the count advances even when the fetch
			// fails. A cancel stops the loop between pages.
			Iterator<Map.Entry<String, String>> iterator2 = batchQueue.entrySet().iterator();
	        while (iterator2.hasNext() && !serviceCanceled) {
	        	//add begin page broadcast to response the sync images of page
	            Intent intentIndex = new Intent();
	            intentIndex.setAction("com.webnovahk.android.updateProgress");
	            intentIndex.putExtra("syncPhase", 2); // Process content
	            intentIndex.putExtra("contentType", "page");
	            intentIndex.putExtra("maxCount", totalTimes);
	            intentIndex.putExtra("currIndex", i);
	            sendBroadcast(intentIndex);
	            i++;

	            try {
		        		Map.Entry<String, String> pairs2 = iterator2.next();
		        		String urlToAdd = pairs2.getValue();
					ResponseData rsps = CommManager.getInstance().retrieveReadabilityPage(urlToAdd);
					if(rsps.isSuccess()) {
				    		WebContent content = (WebContent) rsps.getResponse();
				    		
					    	//Sync all unsynced pages
				    		MiniWebApplication.MyReadDBHelper.addReadabilityPage(
				    				MiniWebApplication.MyReadDB, content);
		            }
	      
	            } catch (Exception e) {
					e.printStackTrace();
				}
	        }
		}
	}
	
	/**
	 * Collects the first-image URLs of channels, skips those already in the offline image store,
	 * de-duplicates the rest by MD5 and downloads them one at a time. A cancel during the check
	 * returns without downloading; a cancel during downloads stops before the next image.
	 */
	public void syncChannelImage() {
        if(!serviceCanceled){
        	//add begin page broadcast to response the sync images of page
            Intent intent = new Intent();
            intent.setAction("com.webnovahk.android.updateProgress");
            intent.putExtra("syncPhase", 2); // Process content
            intent.putExtra("contentType", "channel_image");
            intent.putExtra("maxCount", 0);
            sendBroadcast(intent);
            
			ArrayList<String> imagesURLQueue = MiniWebApplication.MyDBHelper
					.getFirstImageList(MiniWebApplication.MyDB);
			int imagesTotal = imagesURLQueue.size();
			HashMap<String, String> imagesDownloadHashMap = new HashMap<String, String>();
			
			// Check image in DB, if not found, put it into download HashMap
			for (int i = 0; i < imagesTotal; i++) {
				if (!serviceCanceled) {
					String url = imagesURLQueue.get(i);
					boolean found = imageHelper.hasOfflineImage(url);
					if (!found) {
						String MD5key = Md5.getMD5(url.getBytes());
						if (!imagesDownloadHashMap.containsKey(MD5key))
							imagesDownloadHashMap.put(MD5key, url);
					}
				}
				else {
					return;
				}
			}
			
			// maxCount counts only the images that still need downloading, so currIndex runs from
			// 1 to finalTotal.
			int finalTotal = imagesDownloadHashMap.size();
			int index = 1;

			// Download images one by one and put into database
			Iterator<Map.Entry<String, String>> iterator = imagesDownloadHashMap.entrySet().iterator();
			while (iterator.hasNext() && !serviceCanceled) {
				Intent intentIndex = new Intent();
				intentIndex.setAction("com.webnovahk.android.updateProgress");
				intentIndex.putExtra("syncPhase", 2); // Process content
				intentIndex.putExtra("contentType", "channel_image");
				intentIndex.putExtra("maxCount", finalTotal);
				intentIndex.putExtra("currIndex", index);
				sendBroadcast(intentIndex);
				index++;

				try {
					Map.Entry<String, String> pairs2 = iterator.next();
					String imageURLToAdd = pairs2.getValue();
					Bitmap mBitmap = CommManager.getInstance()
							.downloadBitmap(imageURLToAdd);
					// A null bitmap means the download failed and nothing is stored. A stored
					// bitmap is recycled afterwards to free its pixels, so addWebImage must have
					// finished with it by then.
					if (mBitmap != null) {
							imageHelper.addWebImage(imageURLToAdd, mBitmap);
						if (!mBitmap.isRecycled()) {
								mBitmap.recycle();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
	
	/**
	 * Same check-then-download pattern as syncChannelImage, but the URLs come from the
	 * comma-separated image lists of stored readability pages that were marked successful.
	 */
	public void syncReadabilityImage() {
        if(!serviceCanceled){
        	//add begin page broadcast to response the sync images of page
            Intent intent = new Intent();
            intent.setAction("com.webnovahk.android.updateProgress");
            intent.putExtra("syncPhase", 2); // Process content
            intent.putExtra("contentType", "article_image");
            intent.putExtra("maxCount", 0);
            sendBroadcast(intent);
            
			// Get all stored readability pages
			long start = System.currentTimeMillis();
			ArrayList<WebContent> articles = MiniWebApplication.MyReadDBHelper
					.getAllReadabilityPages(MiniWebApplication.MyReadDB);
			
			if (ENABLE_LOG)
				Log.e(LOG_TAG, "getAllReadabilityPages duration: " + (System.currentTimeMillis() -start) + "size: " + articles.size() );
			
			// Operate in image database, put image URL that missed in image
			// database into a HashMap
			HashMap<String, String> imagesDownloadHashMap = new HashMap<String, String>();
			for (int i = 0; i < articles.size(); i++)	{
				if (serviceCanceled) {
					return;
				}
				start = System.currentTimeMillis();
				String imagesString = articles.get(i).getImages();
				if (articles.get(i).isSuccess() && !imagesString.equals("") && !imagesString.equals("null")) {
					String[] imagesArray = imagesString.split(",");
					for (int j = 0; j < imagesArray.length; j++) {
						// Each entry is URL-decoded before lookup and storage, so the store is
						// keyed by the decoded form; empty entries and the literal "null" are
						// skipped.
						String imageUrl = Uri.decode(imagesArray[j]);
						if (!imageUrl.equals("") && !imageUrl.equals("null")) {
							
							boolean found = imageHelper.hasOfflineImage(imageUrl);
							if(!found){
								String MD5key = Md5.getMD5(imageUrl.getBytes());
								if (!imagesDownloadHashMap.containsKey(MD5key))	{
									imagesDownloadHashMap.put(MD5key, imageUrl);
								}
							}
						}
					}
					if (ENABLE_LOG)
						Log.e(LOG_TAG, "chack article image duration: " + (System.currentTimeMillis() -start) + "size: " + imagesArray.length );
				}
			}
			
			int finalTotal = imagesDownloadHashMap.size();
			int index = 1;

			//download from server and put them into database
            Iterator<Map.Entry<String,String>> iterator = imagesDownloadHashMap.entrySet().iterator();
            while (iterator.hasNext() && !serviceCanceled) {
            		Intent intentIndex = new Intent();
		            intentIndex.setAction("com.webnovahk.android.updateProgress");
		            intentIndex.putExtra("syncPhase", 2); // Process content
		            intentIndex.putExtra("contentType", "article_image");
		            intentIndex.putExtra("maxCount", finalTotal);
		            intentIndex.putExtra("currIndex", index);
		            sendBroadcast(intentIndex);
		            index++;
	            try {
	                Map.Entry<String,String> pairs2 = iterator.next();         	
	                String imageURLToAdd = pairs2.getValue();
	                Bitmap mBitmap;
	                mBitmap = CommManager.getInstance().downloadBitmap(imageURLToAdd);
	                if(mBitmap != null){
	        			imageHelper.addWebImage(imageURLToAdd, mBitmap);
		                if(!mBitmap.isRecycled()){
		                	mBitmap.recycle();
		                }        
	                }
	            } catch (Exception e) {
					e.printStackTrace();
				}
            }
		}
    }
	
	/**
	 * Reads the offline_article preference, default "1". A value of "2" never syncs; "1" syncs
	 * only when Wi-Fi info is missing or Wi-Fi is connected; any other value syncs whenever
	 * online. Example: "1" with Wi-Fi present but disconnected returns false.
	 */
	private boolean toPerformArticleSync(){
		NetworkInfo wifiInfo = MiniWebApplication.getWifiConnectionInfo();
		String offlineArticle = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(
        		"offline_article", "1");
		return (MiniWebApplication.isOnline() && 
				(!offlineArticle.equals("2") && 
						(!offlineArticle.equals("1") || wifiInfo == null || 
						MiniWebApplication.getWifiConnectionInfo().isConnected())));
	}
	
	/**
	 * Same rule as toPerformArticleSync, applied to channel_offline_image, which also defaults to
	 * "1".
	 */
	private boolean toPerformChannelImageSync(){
		NetworkInfo wifiInfo = MiniWebApplication.getWifiConnectionInfo();
		String offlineImage = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(
        		"channel_offline_image", "1");
		return (MiniWebApplication.isOnline() && 
				(!offlineImage.equals("2") && 
						(!offlineImage.equals("1") || wifiInfo == null || 
						MiniWebApplication.getWifiConnectionInfo().isConnected())));
	}
	
	/**
	 * Same rule for article_offline_image, but its default of "2" disables article image sync
	 * until another value is chosen.
	 */
	private boolean toPerformArticleImageSync(){
		NetworkInfo wifiInfo = MiniWebApplication.getWifiConnectionInfo();
		String offlineImage = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(
        		"article_offline_image", "2");
		return (MiniWebApplication.isOnline() && 
				(!offlineImage.equals("2") && 
						(!offlineImage.equals("1") || wifiInfo == null || 
						MiniWebApplication.getWifiConnectionInfo().isConnected())));
	}
	
	/**
	 * Only sets the flag. Running steps notice it at their next check, so the current network
	 * request or transaction still completes.
	 */
	public void cancelService(){
		serviceCanceled = true;
	}
	
}
