/*
 * Lets the user reorder and delete the channels passed in through the launching intent, shown in a
 * drag-and-drop list. The channels are copied into label/id maps that back the adapter, and the
 * list's drop, remove and drag callbacks go to the listeners below. Each drop or removal starts a
 * background task that calls CommManager. Both task types share asyncActionCount so the progress
 * bar stays visible until every running task has finished.
 */
package com.velrivik.android.activity;

import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.component.dragndrop.DragListener;
import com.velrivik.android.component.dragndrop.DragNDropAdapter;
import com.velrivik.android.component.dragndrop.DragNDropListView;
import com.velrivik.android.component.dragndrop.DropListener;
import com.velrivik.android.component.dragndrop.RemoveListener;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChannelManager extends  ListActivity {
	
	Context mContext;
	ProgressBar  mProgress;
	/**
	 * Backing rows for the adapter, one map per channel holding its "label" and "id", in the same
	 * order as items.
	 */
	ArrayList<Map<String, String>> dataList;
	/**
	 * Channels from the intent, read by DeleteChannelAsyncTask to find the CCID and title for an
	 * id.
	 */
	ArrayList<ChannelItem> items;
	/**
	 * Touched only in onPreExecute and onPostExecute, which both run on the UI thread, so the
	 * tasks never update it concurrently.
	 */
	int asyncActionCount=0;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.setContentView(R.layout.list_edit);
		mContext = this;
		
		Bundle  bundle = this.getIntent().getExtras();

		bundle.getStringArrayList("labelList");
		// A missing "channels" extra leaves items null, and the loop below then throws.
		items = getIntent().getParcelableArrayListExtra("channels");
		
		dataList = new ArrayList<Map<String, String>>();
		Map<String,String> m = null;
		
		for(ChannelItem it: items){
			m = new  HashMap<String, String>();
			m.put("label", it.getTitle());
			m.put("id", it.getId());			
			dataList.add(m);			
		}
		
	    /* Create an instance of DragNDropAdapter.
	     * The first parameter is the context.
	     * the layout.dragitem is the view for every item in the list.
	     * R.id.list_label is the id where the data will be placed.
	     * */
		this.setListAdapter(new DragNDropAdapter(this,
				new int[] { R.layout.dragitem },
				new int[] { R.id.list_label }, dataList));

		/* get the list view from the activity */
		ListView listView = getListView();

		// Listeners can only be attached when the layout's list is a DragNDropListView; otherwise
		// the list still shows but drag, drop and remove never fire.
		if (listView instanceof DragNDropListView) {
			/* Set the drop listener for this list view */
			((DragNDropListView) listView).setDropListener(mDropListener);
			/* Set the remove listener for this list view */
			((DragNDropListView) listView).setRemoveListener(mRemoveListener);
			/* Set the drag listener for this list view */
			((DragNDropListView) listView).setDragListener(mDragListener);
		}

		ImageButton  doneButton = (ImageButton)findViewById(R.id.edit_back);
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mProgress = (ProgressBar)findViewById(R.id.loading_progressBar);
		// Hidden at start; it is shown again only while a task is pending.
		mProgress.setVisibility(View.GONE);
	}
	//to be overridden
	protected String getType(){
		// Decides whether drop and delete also set the ChannelHome update flag and whether a
		// delete reaches the server.
		return "w";
	}
	
	private DropListener mDropListener = new DropListener() {
		public String onDrop(int from, int to, String type) {
			String cramId = null;
			ListAdapter adapter = getListAdapter();
			// Dropping an item back on its own position (from == to) sends nothing and returns
			// null.
			if (adapter instanceof DragNDropAdapter && from != to) {
				cramId =((DragNDropAdapter) adapter).onDrop(from, to, getType());
				// A null id from the adapter means no reorder happened, so the list is not redrawn
				// and the server is not called.
				if(cramId == null)
					return null;

				if(getType().equals("w")){
					if(ChannelHome.home!=null){
						ChannelHome.home.isUpdated = true;
					}					
				}
				
				getListView().invalidateViews();
				new  ReorderAsyncTask().execute(cramId,to);		
			}
			return cramId;
		}

	};

	/**
	 * Always returns null; the row is removed from the adapter only later, in
	 * DeleteChannelAsyncTask.onPostExecute, once the server reports success.
	 */
	private RemoveListener mRemoveListener = new RemoveListener() {
		public String onRemove(int which, String type) {
			String cramId = null;
			ListAdapter adapter = getListAdapter();
			try {
				if (adapter instanceof DragNDropAdapter) {
					// An out-of-range index throws here and is caught below, so no delete task
					// starts.
					cramId = dataList.get(which).get("id");					
					(new DeleteChannelAsyncTask()).execute(cramId);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return null;
		}
	};

	private DragListener mDragListener = new DragListener() {

		int backgroundColor = 0xe0103010;
		int defaultBackgroundColor;

		public void onDrag(int x, int y, ListView listView) {
		}

		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			// The colour is saved so onStopDrag can restore it after the drag.
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
			ImageView iv = (ImageView) itemView.findViewById(R.id.move_icon);
			if (iv != null)
				iv.setVisibility(View.INVISIBLE);
		}

		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
			ImageView iv = (ImageView) itemView.findViewById(R.id.move_icon);
			if (iv != null)
				iv.setVisibility(View.VISIBLE);
		}
	};
	
	
	private class ReorderAsyncTask extends AsyncTask<Object,Void,Void>
	{			
		protected Void doInBackground(Object... params)
		{					
			// The parameters are passed as (id, position) by mDropListener.
			int to = (Integer)params[1];			
			String cramId = (String)params[0];		
				
			// The server is sent a one-based position: dropping at index 0 sends 1, index 4 sends
			// 5.
			CommManager.getInstance().reorderChannel(to + 1  ,getType(),cramId );
			
			return null;
		}	
	
		protected void onPostExecute(Void result)
		{			
			asyncActionCount--;
			// With two tasks running, the first to finish leaves the count at 1, so the bar stays
			// visible until the second ends.
			if(asyncActionCount ==0)
				mProgress.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			asyncActionCount++;
			mProgress.setVisibility(View.VISIBLE);
			
		}
	
	}
	
	private class DeleteChannelAsyncTask extends AsyncTask<String,Void,String>
	{	
		ResponseData result;
		boolean success=false;
		String errorMsg =null;
		protected String doInBackground(String... params)
		{					
			 String cramId =params[0];	
			 String ccid = null;
			 String label = null;
			// Leaves ccid and label null when no channel has this id.
			for(ChannelItem it: items){
				if(it.getId().equals(cramId)){
					ccid = it.getCCID();
					label = it.getTitle();
					break;
				}
			}

			// For any other type no request is made, success stays false, and the item is not
			// removed from the list.
			if(getType().equals("w")){
				result =CommManager.getInstance().deleteChannel(cramId, label);		

				if(result.isSuccess()){
					if(ChannelHome.home!=null){
						ChannelHome.home.isUpdated = true;
					}		
					success = true;
					//Update channel status in the offline DB
					MiniWebApplication.ServerChannelDBHelper.updateChannelItemStatus(MiniWebApplication.ServerChannelDB,ccid, 0);
				}else{
					errorMsg =result.getErrorMessage();
				}
			}
			return cramId;
		}	
	
		protected void onPostExecute(String cramId)
		{			
			asyncActionCount--;
			if(asyncActionCount ==0)
				mProgress.setVisibility(View.GONE);
			
			if(success){
				 /* Remove this item from the adapter. */
				ListAdapter adapter = getListAdapter();
				 // The row is found by id when the task finishes instead of by the index captured
				 // when the remove began.
				 for(int i=0; i< dataList.size() ; i++)
					 if(dataList.get(i).get("id").equals(cramId)){
						 ((DragNDropAdapter)adapter).onRemove(i,getType());
					 }
		       
		       getListView().invalidateViews();
			}else{
				// Shown on every unsuccessful delete, with the error message from the server
				// response when one was returned.
				ShowMessage.commonMessage(ChannelManager.this, errorMsg);
			}
				
		}

		@Override
		protected void onPreExecute() {		
			asyncActionCount++;
			mProgress.setVisibility(View.VISIBLE);
		}
	
	}
}
