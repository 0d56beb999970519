/*
 * Stores article view records locally and later sends them to the server. addRecord inserts a
 * record on a background thread and then calls dispatch. Every fifth call, dispatch reads all
 * stored records, uploads each one, and deletes a record only after its upload succeeds.
 */
package com.velrivik.android.component;

import android.os.AsyncTask;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.data.CommManager;

import java.util.ArrayList;

public class ArticleViewCount {
	int _id;
	String url;
	String user;
	String ccid;
	boolean isFacebook;
	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
	
	public boolean isFacebook() {
		return isFacebook;
	}

	public void setFacebook(boolean isFacebook) {
		this.isFacebook = isFacebook;
	}	
	
	public String getCcid() {
		return ccid;
	}

	public void setCcid(String ccid) {
		this.ccid = ccid;
	}	

	/**
	 * The insert and any upload run in doInBackground, which keeps database and network work off
	 * the calling thread.
	 */
	public static void addRecord(final ArticleViewCount vc)
	{
		new AsyncTask<Object, Object, Object>(){

			@Override
			protected Object doInBackground(Object... params) {
				MiniWebApplication.MyViewCountDBHelper.insertViewRecord(MiniWebApplication.MyViewCountDB, vc);
				dispatch();
				return null;
			}
			
		}.execute();
		

	}
	
	/**
	 * Counts dispatch calls since the last upload round. All callers share it, and it resets to 0
	 * once it passes 4.
	 */
	public static int cacheCount = 0;
	
	public static boolean isUploadingRecords = false;
	
	// Uploads the stored view records on every fifth call when online
	public static void dispatch()
	{
		cacheCount++;
		if(cacheCount>4)
		{
			cacheCount = 0;
			
			if(!MiniWebApplication.isOfflineMode()&&MiniWebApplication.isOnline())
			{

			ArrayList<ArticleViewCount> vcList = MiniWebApplication.MyViewCountDBHelper.getAllViewRecord(MiniWebApplication.MyViewCountDB);
		
				for(int i=0; vcList!=null&&i<vcList.size(); i++)
				{
					
					ArticleViewCount vc = vcList.get(i);
	                boolean result = CommManager.getInstance().increaseReadabilityViewCount(vc.getUrl(), vc.getCcid(), vc.getUser(), vc.isFacebook());
	                // A failed upload leaves the record stored, so a later round retries it.
	                if(result)
	                {
	                	MiniWebApplication.MyViewCountDBHelper.deleteViewRecord(MiniWebApplication.MyViewCountDB, vc.get_id());
	                }
				}	
			}

		}
	}
	
}
