/*
 * Lets the user remove notes. Each label passed in by NoteHome is split into a visible title and a
 * note id, and the pairs feed a drag-and-drop removal list. A removal gesture starts a RemoveTask,
 * which deletes the note on the server. If the returned version follows the local one directly,
 * the task deletes the note locally, stores the version and broadcasts to NoteHome; otherwise it
 * flags NoteHome to resync. The row leaves the list only after the server confirms.
 */
package com.velrivik.android.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.component.dragndrop.DragNDropAdapter;
import com.velrivik.android.component.dragndrop.RemoveListView;
import com.velrivik.android.component.dragndrop.RemoveListener;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NoteManager extends ListActivity  {

    private Context mContext;
    /**
     * One map per note with keys "label" and "id", in the same order as the adapter's rows.
     */
    ArrayList<Map<String,String>> noteList;
    private ProgressBar mProgress;
    /**
     * Number of RemoveTasks not yet finished; the progress bar hides only when it returns to zero,
     * so overlapping deletes keep it shown.
     */
    int asyncActionCount = 0;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_remove);
        mContext = this;
        
        ArrayList<String> labelList = getIntent().getExtras().getStringArrayList("labelList");
        getIntent().getExtras().getStringArrayList("idList");
        noteList = new ArrayList<Map<String,String>>();
        
        for(String s: labelList){
        	String[] labelItem = s.split("%%MINIWEB%%");
        	Map<String,String> m = new HashMap<String,String>();
            m.put("label",labelItem[0]);
            // Each label must contain the separator NoteHome adds, so that index 1 exists.
            m.put("id", labelItem[1]);
            noteList.add(m);
        }
        
        setListAdapter(new DragNDropAdapter(this,
                new int[] { R.layout.removeitem },
                new int[] { R.id.list_label },
                noteList));
        
        ListView listView = getListView();

        if (listView instanceof RemoveListView) {
        	((RemoveListView) listView).setRemoveListener(mRemoveListener);
        }
        
        ImageButton doneButton = (ImageButton)findViewById(R.id.edit_back);
        doneButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				NoteManager.this.finish();
			}
        	
        });
        mProgress = (ProgressBar) findViewById(R.id.loading_progressBar);
        mProgress.setVisibility(View.GONE);
    }
    /**
     * Type code handed to the adapter's onRemove when a confirmed row is taken out.
     */
    protected String getType() {
		return "n";
	} 
    private class RemoveTask extends AsyncTask<String, Void, String> {
    	/**
    	 * Set in the background and read in onPostExecute on the same task instance, so concurrent
    	 * deletes don't share results.
    	 */
    	String errorMsg=null;
    	boolean success=false;
    	
    	@Override
    	protected void onPreExecute(){
    		asyncActionCount ++;
    		mProgress.setVisibility(View.VISIBLE);
    	}
    	
		@Override
		protected String doInBackground(String... param) {
			String id = param[0];
			try {
				ResponseData result = CommManager.getInstance().deleteNote(id);
				if(result.isSuccess()){
					success = true;
					int version = (Integer)result.getResponse();
					int existVersion = MiniWebApplication.getNoteVersion();
					// With a local version of 5, a returned 6 means only this delete changed the
					// server, so it is applied locally; a 7 means other changes happened too, so
					// NoteHome is flagged to sync them all.
					if(version == existVersion+1)
					{
						MiniWebApplication.MyDBHelper.deleteNoteById(MiniWebApplication.MyDB, id);
						MiniWebApplication.setNoteVersion(version);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.webnovahk.android.updateNoteHome");
						broadcastIntent.putExtra("success", success);
						sendBroadcast (broadcastIntent);
					}
					else {
						NoteHome.home.needsUpdate = true;
					}
					
				}
				else {
					success = false;
					errorMsg = result.getErrorMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				success=false;
			}
			// The id is passed on so onPostExecute can find the matching row.
			return id;
		}    
		@Override
		public void onPostExecute(String id){
			
			asyncActionCount --;
			if(asyncActionCount == 0){
				mProgress.setVisibility(View.GONE);
			}
			
			if(success){
				ListAdapter adapter = getListAdapter();
				// Rows are matched by id, not by position, because earlier removals may have
				// shifted positions while the task ran.
				for(int i=0;i<noteList.size();i++){
					if(noteList.get(i).get("id").equals(id))
				 		((DragNDropAdapter) adapter).onRemove(i,getType());
				}
				getListView().invalidateViews();
			}
			else {
				// A server refusal shows its error message; an exception leaves errorMsg null.
				ShowMessage.commonMessage(NoteManager.this, errorMsg);
			}
			
		}
    }
	private RemoveListener mRemoveListener = 
    	new RemoveListener() {

    		@Override
    		public String onRemove(int which,String type) {
    			
    			final ListAdapter adapter = getListAdapter();
    			final String cramId = noteList.get(which).get("id");
    			//remove list from UI
    			if (adapter instanceof DragNDropAdapter){
    				
    				// Only the server delete starts here; the row stays until onPostExecute
    				// confirms success, and null is returned either way.
    				new  RemoveTask().execute(cramId);
    			}
    			return null;
    		}
    };
}
