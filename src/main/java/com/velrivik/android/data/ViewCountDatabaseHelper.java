/*
 * Records article views in their own SQLite database, one row per view holding a user, a 0/1
 * is_facebook flag, a ccid and a URL, and reads them back as ArticleViewCount objects. Rows are
 * inserted one at a time, listed together with their _id, and removed either by that _id or all at
 * once; the caller supplies the SQLiteDatabase. clearCache works apart from the database and
 * deletes files in a ViewCount directory under the application cache path.
 */
package com.velrivik.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.component.ArticleViewCount;

import java.io.File;
import java.util.ArrayList;

public class ViewCountDatabaseHelper extends SQLiteOpenHelper implements
		BaseColumns {

	private static final String DATABASE_NAME = "MiniWebViewCount";
	private static final String SD_CARD_PATH = "miniweb";
	
	/**
	 * Deletes only entries directly inside the directory; a subdirectory that still holds files
	 * stays, as File.delete fails on a non-empty directory. Does nothing if the path is missing or
	 * not a directory.
	 */
	public void clearCache() {
		File viewCountCacheDir = new File(getPreferredPath());

		if (viewCountCacheDir.isDirectory()) {

			String[] children = viewCountCacheDir.list();
			for (int i = 0; i < children.length; i++) {
				File f = new File(viewCountCacheDir, children[i]);
				f.delete();
			}

		}
	}

	private static String getPreferredPath() {
		String preferredPath = MiniWebApplication.getCachePath();

		// Example: a cache path of /x gives /x/ViewCount/, with a trailing separator.
		preferredPath += File.separator + "ViewCount" + File.separator;

		return preferredPath;
	}

	/**
	 * Changing this triggers onUpgrade, which drops the table and discards every view not yet
	 * read.
	 */
	public static final int DATABASE_VERSION = 2;
	private static final String DATABASE_TABLE_VIEWCOUNT = "viewCount";

	// Common
	public static final String KEY_ROWID = "_id";

	// Columns
	public static final String KEY_USER = "user";
	public static final String KEY_CCID = "ccid";
	public static final String KEY_URL = "url";
	public static final String KEY_FACEBOOK = "is_facebook";

	/**
	 * There is no unique constraint, so the same view can be stored more than once. Without
	 * AUTOINCREMENT, SQLite may reuse the id of a deleted highest row.
	 */
	private static final String DATABASE_CREATE_VIEWCOUNT = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE_VIEWCOUNT + " (" + KEY_ROWID + " INTEGER PRIMARY KEY, " + KEY_USER
			+ " TEXT, " + KEY_FACEBOOK + " INTEGER, " + KEY_URL + " TEXT, " + KEY_CCID + " TEXT)";

	public ViewCountDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(DATABASE_CREATE_VIEWCOUNT);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_VIEWCOUNT);
		onCreate(db);
	}

	/**
	 * Returns false for a null record, for an insert that reports -1, or for any exception.
	 * isFacebook is stored as 1 or 0.
	 */
	public boolean insertViewRecord(SQLiteDatabase db, ArticleViewCount vc) {
		if (vc == null)
			return false;

		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_USER, vc.getUser());
			initialValues.put(KEY_FACEBOOK, vc.isFacebook() ? 1 : 0);
			initialValues.put(KEY_CCID, vc.getCcid());
			initialValues.put(KEY_URL, vc.getUrl());
			long rowId = db.insert(DATABASE_TABLE_VIEWCOUNT, null, initialValues);

			if (rowId >= 0)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns null rather than an empty list if reading fails, so callers must check for it. The
	 * _id read here is the key deleteViewRecord takes.
	 */
	public ArrayList<ArticleViewCount> getAllViewRecord(SQLiteDatabase db) {
		ArrayList<ArticleViewCount> allViewRecord = new ArrayList<ArticleViewCount>();
		Cursor cursor = db.query(DATABASE_TABLE_VIEWCOUNT, new String[] { KEY_ROWID, KEY_USER,
				KEY_FACEBOOK, KEY_CCID, KEY_URL }, null, null, null, null, null);
		try {

			while (cursor.moveToNext()) {

				ArticleViewCount item = new ArticleViewCount();
				item.set_id(cursor.getInt(0));
				item.setUser(cursor.getString(1));
				item.setFacebook(cursor.getInt(2) != 0);
				item.setCcid(cursor.getString(3));
				item.setUrl(cursor.getString(4));

				allViewRecord.add(item);
			}

			return allViewRecord;

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e);
			return null;
		} finally {
			closeCursor(cursor);
		}

	}

	public boolean deleteViewRecord(SQLiteDatabase db, int rowId) {
		// Returns true only when a row with that _id existed and was removed.
		int result = db.delete(DATABASE_TABLE_VIEWCOUNT, KEY_ROWID + "=" + rowId, null);

		return result > 0;

	}

	/**
	 * Returns false for an already empty table, even though the call succeeded.
	 */
	public boolean emptyViewCountTable(SQLiteDatabase db) {
		int result = db.delete(DATABASE_TABLE_VIEWCOUNT, null, null);

		return result > 0;
	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
