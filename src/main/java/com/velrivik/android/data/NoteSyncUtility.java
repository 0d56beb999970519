/*
 * Reconciles the stored notes with the server's list in one pass. syncNotes uses the isSyncOnGoing
 * flag to keep two runs from overlapping, and syncWithServer does the work. syncWithServer fetches
 * the list through CommManager, then marks, refreshes and sweeps rows through the
 * MiniWebDatabaseHelper and database that MiniWebApplication holds. The dirty mark set at the
 * start is what lets removeDirtyNotes delete only notes the server no longer lists, so every path
 * in the loop must either store a listed note or mark it clean.
 */
package com.velrivik.android.data;

import android.database.sqlite.SQLiteDatabase;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.data.type.NoteItem;
import com.velrivik.android.data.type.ResponseData;

import java.util.ArrayList;

/**
 * Brings the local note table in line with the server's note list. The callers compare the note
 * versions beforehand and store the new version (and broadcast updateNoteHome) afterwards.
 */
public class NoteSyncUtility {

	/**
	 * Only getInstance assigns this, under the class lock, and it is never reset.
	 */
	private static NoteSyncUtility instance;

	/**
	 * True while a sync runs. A second caller does not wait for it: syncNotes returns false at
	 * once, and NoteHome keeps its progress bar until the running sync reports through
	 * updateNoteHome.
	 */
	public volatile boolean isSyncOnGoing = false;

	/**
	 * Created lazily on first use, and later calls return the same instance.
	 */
	public static synchronized NoteSyncUtility getInstance() {
		if (instance == null) {
			instance = new NoteSyncUtility();
		}
		return instance;
	}

	/**
	 * Mark and sweep over the note table: every local note is marked dirty, each server note is
	 * either marked clean (same version) or fetched with its content and stored, and the notes
	 * still dirty (gone from the server) are removed. Blocks on the network, so it must run on a
	 * background thread.
	 *
	 * @return true only when the local notes now match the server; false when the list or any
	 *         note content could not be fetched, or when another sync is already running.
	 */
	public boolean syncNotes() {
		// The check and the set share one lock, so two threads cannot both see false and both
		// start. The finally block clears the flag, so even an exception from the sync lets the
		// next caller run.
		synchronized (this) {
			if (isSyncOnGoing)
				return false;
			isSyncOnGoing = true;
		}
		try {
			return syncWithServer();
		} finally {
			isSyncOnGoing = false;
		}
	}

	@SuppressWarnings("unchecked")
	private boolean syncWithServer() {
		ResponseData listResult = CommManager.getInstance().retrieveNoteList();
		if (!listResult.isSuccess())
			return false;
		// The unchecked cast relies on a successful retrieveNoteList carrying an ArrayList of
		// NoteItem as its payload.
		ArrayList<NoteItem> serverNotes = (ArrayList<NoteItem>) listResult.getResponse();

		MiniWebDatabaseHelper helper = MiniWebApplication.MyDBHelper;
		SQLiteDatabase db = MiniWebApplication.MyDB;
		boolean allMatched = true;

		// The mark must come before any clean mark or insert. If it came after, it would also
		// cover the notes just stored, and the sweep would delete them.
		helper.markDirtyNoteTable(db);
		for (int i = 0; i < serverNotes.size(); i++) {
			NoteItem note = serverNotes.get(i);
			String id = note.getId();

			// markCleanNote fails for a note that is not stored yet, so a new note whose version
			// happens to equal the "absent" value 0 is still fetched.
			if (helper.getNoteVersionIDById(db, id) == note.getVersionID()
					&& helper.markCleanNote(db, id))
				continue;

			// Contents are fetched one at a time on the calling thread, so the sync makes one
			// round trip per new or changed note.
			ResponseData content = CommManager.getInstance().retrieveContent(id);
			if (content.isSuccess()) {
				note.setHtml((String) content.getResponse());
				// The note table replaces a row with the same cramID, and the new row is clean.
				helper.createNote(db, note);
			} else {
				// An older copy stays readable until a later sync fetches the new one.
				helper.markCleanNote(db, id);
				// A failed fetch does not stop the loop; the other notes are still synced, and
				// only the return value reports the gap.
				allMatched = false;
			}
		}
		// This runs even when allMatched is false, because every listed note was either stored or
		// marked clean above, so only unlisted notes are removed.
		helper.removeDirtyNotes(db);

		return allMatched;
	}
}
