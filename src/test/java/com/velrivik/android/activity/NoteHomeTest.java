/*
 * Robolectric tests cover read-later notes. They are created on the server through CommManager,
 * and NoteHome then syncs them into the local table and lists them. Shared helpers do the common
 * steps: saving a page, opening NoteHome and waiting for its check, reading the list rows, reading
 * the table, tapping a row, and sending the down and up touches that the manager list reacts to.
 * The stored note version follows the server's count of note changes. When the local version
 * already equals the server's, the check fetches nothing, and a failed check leaves the table and
 * the version as they were.
 */
package com.velrivik.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrivik.android.AppHost;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.Article;
import com.velrivik.android.data.type.NoteItem;

import stubserver.StubServer;

/** Notes: read-later notes in NoteHome, their sync, reading them and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class NoteHomeTest {

	@Rule
	public final TestRule app = AppHost.rule();

	private static final String LIBRARY = "City opens new riverside library";
	private static final String TRAINS = "Night trains return to the northern line";

	/**
	 * The home from setUp. Only the background-sync test uses it again, for its sync button.
	 */
	private Activity channelHome;

	/** Starts the app to its home screen, which creates the guest, and lets its first sync pass end. */
	@Before
	public void setUp() {
		channelHome = AppHost.home();
		// Scans all broadcasts sent so far for a syncPhase extra of 3, with 0 when the extra is
		// missing, so a test's own sync does not overlap the first pass.
		AppHost.waitFor("the first sync pass", () -> {
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
				if (i.getIntExtra("syncPhase", 0) == 3)
					return true;
			return false;
		});
	}

	/** The reader's read-later call, as ChannelReadabilityNew makes it. */
	private static void readLater(String page) {
		// Fails at once if the server does not accept the save, rather than later at a missing
		// row.
		assertTrue(CommManager.getInstance().readItLater("http://localhost/pages/" + page, null).isSuccess());
	}

	private static NoteHome openNotes() {
		NoteHome notes = AppHost.launch(NoteHome.class, new Intent());
		// The progress view turning GONE marks the end of the note check; the last test relies on
		// this also happening when the check fails.
		AppHost.waitFor("the note check", () -> notes.mProgress.getVisibility() == View.GONE);
		return notes;
	}

	/** The list's rows: section captions and note titles. */
	private static ArrayList<String> rows(NoteHome notes) {
		ArrayList<String> rows = new ArrayList<String>();
		ListAdapter a = ((ListView) notes.findViewById(R.id.note_list)).getAdapter();
		// A missing adapter gives an empty list. Each row is read from the view that matches its
		// kind: the title for a NoteItem, the caption for a section.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, null);
			rows.add(((TextView) v.findViewById(a.getItem(i) instanceof NoteItem ? R.id.item_title : R.id.note_section_name)).getText().toString());
		}
		return rows;
	}

	private static ArrayList<NoteItem> table() {
		return MiniWebApplication.MyDBHelper.getAllNotes(MiniWebApplication.MyDB);
	}

	private static Intent tap(NoteHome notes, int row) {
		ListView list = (ListView) notes.findViewById(R.id.note_list);
		// getChildAt needs the row laid out. The started intent is only peeked, so it stays queued
		// for a later AppHost.follow.
		list.performItemClick(list.getChildAt(row), row, row);
		return shadowOf(notes).peekNextStartedActivity();
	}

	@Test
	public void aReadLaterNoteShowsAfterSyncAndOpensInTheReader() {
		readLater("article1.html");
		NoteHome notes = openNotes();
		// Two rows: a section caption at index 0 and the one note at index 1. The version is 1
		// after the first save on the server.
		assertEquals(2, rows(notes).size());
		assertEquals(LIBRARY, rows(notes).get(1));
		assertEquals(1, MiniWebApplication.getNoteVersion());

		tap(notes, 1);
		Activity reader = AppHost.follow(notes);
		assertTrue(reader instanceof ChannelReadabilityNew);
		// A reader opened with type "note" hides its read_later button.
		assertEquals("note", reader.getIntent().getStringExtra("type"));
		assertEquals(View.GONE, reader.findViewById(R.id.read_later).getVisibility());
		// The page's web view is found by type, searching the whole window.
		WebView page = find(reader.getWindow().getDecorView(), WebView.class);
		AppHost.waitFor("the note's page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("riverside library"));
	}

	@Test
	public void deletingANoteInNoteManagerRemovesItOnTheServerAndFromTheList() {
		readLater("article1.html");
		NoteHome notes = openNotes();
		notes.findViewById(R.id.note_home_button_manage).performClick();
		ListActivity manager = (ListActivity) AppHost.follow(notes);
		ListView list = manager.getListView();
		View row = list.getChildAt(0);
		// The first touch on the icon makes remove_icon visible, and the second touch, on
		// remove_icon, deletes the note.
		touch(list, row, R.id.on_click_icon);
		touch(list, row, R.id.remove_icon);
		AppHost.waitFor("the delete", () -> list.getAdapter().getCount() == 0);

		// The delete shows in three places: the server list is empty, the local table is empty,
		// and the version has moved to 2.
		assertEquals(0, ((ArrayList<?>) CommManager.getInstance().retrieveNoteList().getResponse()).size());
		assertEquals(0, table().size());
		assertEquals(2, MiniWebApplication.getNoteVersion());
		manager.findViewById(R.id.edit_back).performClick();
		// Once the manager's result reaches NoteHome, it shows no_note and lists nothing.
		AppHost.returnResult(notes, manager);
		assertEquals(View.VISIBLE, notes.findViewById(R.id.no_note).getVisibility());
		assertEquals(0, rows(notes).size());
	}

	@Test
	public void aRowSelectedInAnEarlierNoteManagerDoesNotBreakTheNextOne() {
		readLater("article1.html");
		readLater("article2.html");
		NoteHome notes = openNotes();
		notes.findViewById(R.id.note_home_button_manage).performClick();
		ListView first = ((ListActivity) AppHost.follow(notes)).getListView();
		touch(first, first.getChildAt(1), R.id.on_click_icon); // selected, then left as it is
		// Index 0 of the table holds the trains note. Deleting it on the server means the next
		// manager lists a single row, while the earlier manager was left with row 1 selected.
		assertTrue(CommManager.getInstance().deleteNote(table().get(0).getId()).isSuccess());

		notes = openNotes();
		notes.findViewById(R.id.note_home_button_manage).performClick();
		ListView list = ((ListActivity) AppHost.follow(notes)).getListView();
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		touch(list, row, R.id.on_click_icon);
		assertEquals(View.VISIBLE, row.findViewById(R.id.remove_icon).getVisibility());
	}

	@Test
	public void aNoteRemovedOnTheServerDisappearsAtTheNextSync() {
		readLater("article1.html");
		readLater("article2.html");
		NoteHome notes = openNotes();
		// Three rows: one caption followed by both notes in the same section.
		assertEquals(3, rows(notes).size());
		// In the table, index 1 holds the library note and index 0 the trains note.
		String library = table().get(1).getId();
		assertTrue(CommManager.getInstance().deleteNote(library).isSuccess());

		// On Wi-Fi (the default article-sync setting), the home screen's sync button starts a
		// background pass that syncs the notes and tells NoteHome.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) channelHome.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		channelHome.findViewById(R.id.button_sync).performClick();
		// The NoteHome opened earlier is not reopened; its rows change only through the background
		// pass.
		AppHost.waitFor("the background note sync", () -> rows(notes).size() == 2);
		assertEquals(TRAINS, rows(notes).get(1));
		assertEquals(1, table().size());
		// Version 3 counts two saves and one delete on the server.
		assertEquals(3, MiniWebApplication.getNoteVersion());
	}

	@Test
	public void aRowOpensItsOwnNoteWhenAnotherNoteHasAnUnparseableDate() {
		readLater("article1.html");
		readLater("article2.html");
		openNotes();
		// The trains note, at index 0, is given a date that cannot be parsed.
		NoteItem trains = table().get(0);
		trains.setLast_updated_time("unknown");
		MiniWebApplication.MyDBHelper.updateNote(MiniWebApplication.MyDB, trains);

		NoteHome notes = openNotes();
		// The bad date gets its own "Unknown Time" caption at row 2, after the library note at row
		// 1.
		assertEquals("Unknown Time", rows(notes).get(2));
		assertEquals(LIBRARY, rows(notes).get(1));
		Intent read = tap(notes, 1);
		ArrayList<Article> articles = read.getParcelableArrayListExtra("articles");
		// The position extra indexes the articles list rather than the rows, so it has to land on
		// the tapped library note even though the rows include captions.
		assertEquals(LIBRARY, articles.get(read.getIntExtra("position", -1)).getTitle());
	}

	@Test
	public void syncRulesVersionUnchangedFetchesNothingAndAFailedSyncKeepsTheTable() {
		readLater("article1.html");
		// With the local version set to the server's, the check fetches nothing, so the table
		// stays empty even though the server holds a note.
		MiniWebApplication.setNoteVersion(1);
		NoteHome notes = openNotes();
		assertEquals(View.VISIBLE, notes.findViewById(R.id.no_note).getVisibility());
		assertEquals(0, table().size());

		// Back at 0, the versions differ again and the check stores the note.
		MiniWebApplication.setNoteVersion(0);
		openNotes();
		assertEquals(1, table().size());
		StubServer.reset(); // the server no longer knows the session: NoteHome's check fails
		// The failed check leaves the row, the table and the version as they were before it.
		assertEquals(LIBRARY, rows(openNotes()).get(1));
		assertEquals(1, table().size());
		assertEquals(1, MiniWebApplication.getNoteVersion());
	}

	/** A tap on a row's icon, as RemoveListView reads it (it acts on the down event). */
	private static void touch(ListView list, View row, int icon) {
		View v = row.findViewById(icon);
		// x is the middle of the icon between its left and right edges, and y is the middle of the
		// row within the list. For example, an icon from 400 to 440 on a row 100 to 160 gives
		// (420, 130).
		int x = (v.getLeft() + v.getRight()) / 2, y = row.getTop() + row.getHeight() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the main looper's pending work, so whatever the touch posted is done before the
		// caller checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static <T> T find(View v, Class<T> c) {
		// Searches depth first and returns the first view of the type, or null if none is found.
		if (c.isInstance(v))
			return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null)
				return t;
		}
		return null;
	}
}
