/*
 * Lists the user's saved notes from the local database, grouped into sections by month and year of
 * last update, and keeps them in step with the server. On start it shows the local notes at once,
 * then runs CheckNoteTask, which compares the server's note version with the stored one and syncs
 * only when the server is newer. A broadcast receiver and the static home reference let
 * NoteManager ask for a redraw or a later sync after deleting notes. Tapping a note opens a reader
 * over all notes. The manage button opens NoteManager with a title-and-id label for each note.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.NoteItemAdapter;
import com.velrivik.android.activity.adapter.NoteListAdapter;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.component.OnClickListenerWithNetWorkStatusChecker;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.NoteSyncUtility;
import com.velrivik.android.data.type.Article;
import com.velrivik.android.data.type.NoteItem;
import com.velrivik.android.data.type.ResponseData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class NoteHome extends Activity {

	/**
	 * Notes in the order the database helper returns them; refreshView replaces this list, and the
	 * item click handler builds its article list from it.
	 */
	private ArrayList<NoteItem> data = new ArrayList<NoteItem>();
	private NoteListAdapter mAdapter;
	private Context mContext;
	private ListView listv;
	private ArrayList<String> labelList;
	private ImageButton manageButton;
	private ImageButton homeButton;
	/**
	 * Request code for NoteManager, checked in onActivityResult to decide whether a pending sync
	 * must run.
	 */
	public static int manageNote = 8888;
	private String LOG_TAG = "NOTE_HOME";
	private CheckNoteTask mTask;
	/**
	 * Set by NoteManager through home when a delete's returned version does not follow the local
	 * one directly; consumed and cleared when NoteManager returns.
	 */
	public boolean needsUpdate = false;
	private View noNote;
	public ProgressBar mProgress;

	/**
	 * Points at the live instance so NoteManager can reach it; onDestroy clears it only if it
	 * still points here.
	 */
	public static NoteHome home = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_home);
		manageButton = (ImageButton)findViewById(R.id.note_home_button_manage);
		homeButton = (ImageButton)findViewById(R.id.note_home_button_home);
		mContext = this;
		listv = (ListView)findViewById(R.id.note_list);
		noNote = findViewById(R.id.no_note);
		noNote.setVisibility(View.GONE);
		// Offline mode hides management, because removing a note goes through the server.
		if(MiniWebApplication.isOfflineMode()) {
			manageButton.setVisibility(View.GONE);
		}

		manageButton.setOnClickListener(new OnClickListenerWithNetWorkStatusChecker(){
			@Override
			public void onlineOnClick(View v) {
				// mAdapter is null only when refreshView found no notes, so there is nothing to
				// manage.
				if(mAdapter != null) {
					Intent intent =new Intent();
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("labelList", labelList);
					intent.setClass(NoteHome.this, NoteManager.class);
					intent.putExtras(bundle);
					startActivityForResult(intent,manageNote);
				}
				else {
					ShowMessage.commonMessage(NoteHome.this, getResources().getString(R.string.no_note_yet));
				}
			}
		});
		homeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				NoteHome.this.finish();
			}
		});
		listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				ArrayList<Article> articleList = new ArrayList<Article>();
				// Every note becomes an article, not just the tapped one, so the reader can move
				// between notes; the database id is passed as the cram id and the article id is
				// left null.
				for(int i=0 ;i<data.size();i++){
					Article a = new Article();
					a.setTitle(data.get(i).getTitle());
					a.setDescription(data.get(i).getDescription());
					a.setLink(data.get(i).getUrl());
					a.setImage(data.get(i).getIcon());
					a.setCramID(data.get(i).getId());
					a.setArticleID(null);
					articleList.add(a);
				}
				Intent intent=new Intent();
				// The tapped row position is turned by the adapter into an index into data, the
				// order articleList was built in.
				int position = mAdapter.getPositioninDataList(pos);
				intent.putExtra("position",position);
				intent.putExtra("type","note");
				intent.putParcelableArrayListExtra("articles",articleList);
				intent.setClass(NoteHome.this, ChannelReadabilityNew.class);
				startActivityForResult(intent,12);
	        }
		}	
		);

		mProgress = (ProgressBar) findViewById(R.id.loading_progressBar);
		mProgress.setVisibility(View.GONE);

		// Local notes are drawn first so the list shows even if the server check fails or is
		// skipped.
		refreshData();
		home = this;
		// Listens for the action NoteManager broadcasts after a delete that was applied locally.
		updateFilter = new IntentFilter();
		updateFilter.addAction("com.webnovahk.android.updateNoteHome");
		registerReceiver(updateReceiver, updateFilter);
	}
	
	void refreshData() {
		refreshView();
		refreshListFromServer();
	}
	
	/**
	 * Reloads all notes from the database and rebuilds the sectioned adapter and labelList
	 * together, so the two always describe the same notes.
	 */
	public void refreshView() {
		data = MiniWebApplication.MyDBHelper.getAllNotes(MiniWebApplication.MyDB);
		if (data.size() != 0) {
			noNote.setVisibility(View.GONE);
			mAdapter = new NoteListAdapter(this, data);
			labelList = new ArrayList<String>();
			LinkedHashMap<String, ArrayList<NoteItem>> sections =  convertToSection(data);
			Iterator<String> iterator = sections.keySet().iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				mAdapter.addSection(key, new NoteItemAdapter(mContext, R.layout.note_item, sections.get(key)));
				for(NoteItem n : sections.get(key)){
					// Each label is title, separator, id; NoteManager splits on the same separator
					// to get both back.
					labelList.add(n.getTitle()+"%%MINIWEB%%"+n.getId());
				}
			}
			listv.setAdapter(mAdapter);
		}
		else {
			noNote.setVisibility(View.VISIBLE);
			labelList = new ArrayList<String>();
			// A null adapter empties the list and marks, for the manage button, that no notes
			// exist.
			mAdapter = null;
			listv.setAdapter(mAdapter);
		}
		listv.invalidate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// needsUpdate is only read here, after NoteManager closes, so one full sync covers any
		// number of out-of-step deletes.
		if(requestCode == manageNote) {
			if (needsUpdate) {
				refreshListFromServer();
				needsUpdate = false;
			}
		}
	}

	/**
	 * Returns true only when a server check was started; offline mode returns false silently,
	 * while a lack of connection returns false with a message.
	 */
	public boolean refreshListFromServer() {
		boolean checkingNew = false;
		
		if (!MiniWebApplication.isOfflineMode()) {
			if (!MiniWebApplication.isOnline()) {
				ShowMessage.commonMessage(mContext, getResources().getString(R.string.no_connection));
			} else {
				mTask = new CheckNoteTask();
				mTask.execute();
				checkingNew = true;
			}
		}
		return checkingNew;
	}

	IntentFilter updateFilter;
	BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.webnovahk.android.updateNoteHome")) {
				// The progress bar is hidden whatever the outcome, but the list is reloaded only
				// on success.
				boolean success = intent.getExtras().getBoolean("success");
				NoteHome.this.mProgress.setVisibility(View.GONE);
				if (success) {
					refreshView();
				}
			}
		}
	};



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate; without it the destroyed activity would
		// still get broadcasts.
		unregisterReceiver(updateReceiver);
		if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING)
			mTask.cancel(true);
		if(mAdapter != null)
			mAdapter.cleanup();
		if(home == this)
			home = null;
		
	}
	/**
	 * Background check-and-sync: it shows the progress bar before starting and redraws the list
	 * from the database once the sync succeeds.
	 */
	private class CheckNoteTask extends AsyncTask<Void,Object,Boolean>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		public Boolean doInBackground(Void... params) {
			//check for new notes
			boolean isSuccess = false;
			int version = 0;
			try {
				ResponseData checkVersion = CommManager.getInstance().retrieveNoteVersion();
				if(checkVersion.isSuccess()) {
					String versionStr = (String)checkVersion.getResponse();
					version = Integer.parseInt(versionStr);

					int localVersion = MiniWebApplication.getNoteVersion();
					// With a stored local version of 4, a server version of 5 triggers syncNotes,
					// while 4 or lower leaves isSuccess false and nothing changes.
					if(version > localVersion){
						NoteSyncUtility syncUtil = 	NoteSyncUtility.getInstance();
						isSuccess = syncUtil.syncNotes();
					}
				}
			} catch (Exception e) {
			}
			
			// The version is saved only after a successful sync, so a failed or skipped sync is
			// retried on the next check; any exception, including a non-numeric version, ends as
			// false.
			if (isSuccess) {
				MiniWebApplication.setNoteVersion(version);
			}
			return isSuccess;
		}

		// Called when the background work is completed
		@Override
		public void onPostExecute(Boolean isSuccess) {
			// The bar stays visible while the sync utility still reports a sync in progress.
			if (!NoteSyncUtility.getInstance().isSyncOnGoing)
				mProgress.setVisibility(View.GONE);
			if (isSuccess)
				refreshView();
		}
	}

	/**
	 * Keys are month-and-year labels in the order they first appear among the notes, each holding
	 * its notes in input order.
	 */
	private LinkedHashMap<String, ArrayList<NoteItem>> convertToSection(ArrayList<NoteItem> notes) {
		LinkedHashMap<String, ArrayList<NoteItem>> mapSections = new LinkedHashMap<String, ArrayList<NoteItem>>();
		ArrayList<NoteItem> unknownTime = new ArrayList<NoteItem>();
		for (int i = 0; i < notes.size(); i++){
			// A time that fails to parse, such as an empty string, puts that note in the unknown
			// list and skips it.
			SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd hh:mm");
			Date date;
			SimpleDateFormat sdfDestination;
			ArrayList<NoteItem> section;
			String name = "";
			try {
				date = sdfSource.parse(notes.get(i).getLast_updated_time());
				sdfDestination = new SimpleDateFormat("MMM yyyy");
				name = sdfDestination.format(date);
			} catch (ParseException e) {
				unknownTime.add(notes.get(i));
				continue;
			}

			if (mapSections.containsKey(name)) {
				section = mapSections.get(name);
				section.add(notes.get(i));
			} else {
				section = new ArrayList<NoteItem>();
				section.add(notes.get(i));
				mapSections.put(name, section);
			}
		}
		// Added after the loop, so the unknown-time section is always the last section and appears
		// only when it has notes.
		if (unknownTime.size() > 0)
			mapSections.put("Unknown Time", unknownTime);
		return mapSections;

	}

}
