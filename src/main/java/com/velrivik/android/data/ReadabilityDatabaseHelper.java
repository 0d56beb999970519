/*
 * Stores readable copies of web pages in an SQLite table named "read", keyed by URL, with success,
 * image, title and HTML columns and a 0/1 dirty flag; each method works on a database the caller
 * passes in. The dirty flag supports a mark-and-sweep: markDirtyReadabilityTable sets it on every
 * row, hasReadabilityByURL clears it for each URL that is looked up and found,
 * getDirtyReadabilityPages lists the rows still marked, and cleanReadabilityTable deletes a given
 * list of URLs in one transaction. Separate private helpers read and write plain files in an
 * "Article" folder under the application cache path.
 */
package com.velrivik.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.data.type.WebContent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class ReadabilityDatabaseHelper extends SQLiteOpenHelper implements
		BaseColumns {
	public static final String KEY_SUCCESS = "success";
	public static final String KEY_DIRTY = "dirty";
	public static final String DIRTY_INDEX = "dirty_index";
	private static final String DATABASE_TABLE_READ = "read";
	/**
	 * Indexes the dirty column, which getDirtyReadabilityPages (dirty=1) and
	 * getAllReadabilityPages (dirty=0) filter on.
	 */
	private static final String DATABASE_CREATE_DIRTY_INDEX = "CREATE INDEX IF NOT EXISTS "
			+ DIRTY_INDEX + " ON " + DATABASE_TABLE_READ + " (" + KEY_DIRTY
			+ ")";

	public static final String KEY_IMAGES = "images";

	public static final String KEY_ROWID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_URL = "url";
	public static final String KEY_HTML = "html";
	static final String LOG_TAG = "readability_db";
	private static final String DATABASE_NAME = "MiniWebReadability";
	// Any change to the database schema should update this value
	public static final int DATABASE_VERSION = 9;

	private static final String SD_CARD_PATH = "miniweb";

	/**
	 * Instance flag, off by default; it only gates the timing log in hasReadabilityByURL.
	 */
	boolean ENABLE_LOG = false;

	/**
	 * url is both the primary key and UNIQUE with ON CONFLICT REPLACE, so writing an existing URL
	 * replaces the whole row instead of failing; dirty and success hold 0 or 1.
	 */
	private static final String DATABASE_CREATE_READBILITY = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE_READ
			+ " ("
			+ KEY_URL
			+ " TEXT PRIMARY KEY, "
			+ KEY_TITLE
			+ " TEXT, "
			+ KEY_IMAGES
			+ " TEXT "
			+ ","
			+ KEY_DIRTY
			+ " INTEGER "
			+ ","
			+ KEY_SUCCESS
			+ " INTEGER"
			+ ","
			+ KEY_HTML
			+ " TEXT "
			+ ","
			+ "UNIQUE (" + KEY_URL + ") ON CONFLICT REPLACE )";

	public ReadabilityDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Deletes only the direct entries of the Article folder; File.delete does not remove a
	 * subfolder that still has files.
	 */
	public void clearCache() {

		File dir = new File(getPreferredPath());
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				new File(dir, children[i]).delete();
			}
		}
	}

	/**
	 * Builds cache path + "/Article/", with a trailing separator, so callers can append a file
	 * name.
	 */
	private static String getPreferredPath() {

		String ret = MiniWebApplication.getCachePath();
		ret = ret + File.separator + "Article" + File.separator;
		return ret;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create a new database
		db.execSQL(DATABASE_CREATE_READBILITY);
		// onUpgrade also reaches this after dropping the table, so both statements use IF NOT
		// EXISTS-safe SQL.
		db.execSQL(DATABASE_CREATE_DIRTY_INDEX);
	}

	/**
	 * Every written row starts with dirty=0, so re-adding a page also saves it from the next
	 * sweep. The return value reflects only whether an exception was thrown.
	 */
	public boolean addReadabilityPage(SQLiteDatabase db, WebContent item) {
		try {
			ContentValues initialValues = new ContentValues();

			initialValues.put(KEY_TITLE, item.getTitle());
			initialValues.put(KEY_URL, item.getUrl());
			initialValues.put(KEY_IMAGES, item.getImages());
			initialValues.put(KEY_DIRTY, 0);
			if (item.isSuccess()) {
				initialValues.put(KEY_SUCCESS, 1);
			} else {
				initialValues.put(KEY_SUCCESS, 0);
			}
			initialValues.put(KEY_HTML, item.getHTML());
			db.insertWithOnConflict(DATABASE_TABLE_READ, null, initialValues,
					SQLiteDatabase.CONFLICT_REPLACE);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * addReadabilityPage catches its own exceptions, so one bad item does not stop the loop; all
	 * rows commit together when the loop ends.
	 */
	public boolean addReadabilityPages(SQLiteDatabase db,
			ArrayList<WebContent> pageList) {
		db.beginTransaction();
		try {
			for (int i = 0; i < pageList.size(); i++) {
				addReadabilityPage(db, pageList.get(i));
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception ex) {

		} finally {
			db.endTransaction();
		}

		return false;
	}

	/**
	 * String.valueOf turns a null url into the text "null", which then matches only a row stored
	 * under that literal string.
	 */
	public boolean deleteReadabilityPage(SQLiteDatabase db, String url) {
		return db.delete(DATABASE_TABLE_READ, KEY_URL + "=?",
				new String[] { String.valueOf(url) }) > 0;
	}

	/**
	 * Returns null for a blank or null URL, a missing row or a query error. The dirty column is
	 * fetched at index 4 but not read; HTML comes from index 5.
	 */
	public WebContent getReadabilityByURL(SQLiteDatabase db, String url) {
		WebContent page = null;
		if (url == null || url.trim().equals("")) {
			return null;
		}
		page = new WebContent();
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE_READ, new String[] { KEY_SUCCESS,
					KEY_TITLE, KEY_URL, KEY_IMAGES, KEY_DIRTY, KEY_HTML }, KEY_URL + "=?",
					new String[] { url }, null, null, null);
			if (cursor == null) {
				return null;
			}
			// Closing here is harmless, because closeCursor in the finally block skips a cursor
			// that is already closed.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			int success = cursor.getInt(0);

			page.setTitle(cursor.getString(1));
			page.setUrl(cursor.getString(2));
			page.setImages(cursor.getString(3));
			page.setHTML(cursor.getString(5));		
			// Success is only ever set to true here; any other stored value leaves the WebContent
			// default.
			if (success == 1) {
				page.setSuccess(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		finally {
			closeCursor(cursor);
		}

		return page;
	}

	/**
	 * The lookup and the dirty-flag reset run in one transaction. Returns true only when a row
	 * exists, and in that case clears its dirty flag so the row survives the next sweep. Early
	 * returns skip setTransactionSuccessful, so the transaction ends without committing, which
	 * loses nothing because nothing was written.
	 */
	public boolean hasReadabilityByURL(SQLiteDatabase db, String url) {
		db.beginTransaction();
		Cursor cursor = null;
		try {
			long start = System.currentTimeMillis();
			int dirty = 0;
			cursor = db.query(DATABASE_TABLE_READ,
					new String[] { KEY_SUCCESS, KEY_DIRTY }, KEY_URL + "=?",
					new String[] { String.valueOf(url) }, null, null, null);
			if (cursor == null) {
				return false;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return false;
			}
			cursor.getInt(0);
			dirty = cursor.getInt(1);
			if (ENABLE_LOG) {
				Log.e(LOG_TAG, "hasReadabilityByURL query"
						+ (System.currentTimeMillis() - start));
			}
			if (dirty == 1) {
				markNonDirtyReadability(db, url);
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			closeCursor(cursor);
			db.endTransaction();
		}
		return true;
	}

	/**
	 * If the query fails partway, the URLs gathered so far are still returned.
	 */
	public ArrayList<String> getDirtyReadabilityPages(SQLiteDatabase db) {
		ArrayList<String> pageList = new ArrayList<String>();

		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE_READ, new String[] { KEY_URL },
					KEY_DIRTY + "=1", null, null, null, null);
			while (cursor.moveToNext()) {
				String url = cursor.getString(0);
				pageList.add(url);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCursor(cursor);
		}

		return pageList;
	}

	/**
	 * Loads every stored URL into a map keyed by URL, each WebContent flagged dirty in memory; the
	 * table itself is not changed.
	 */
	public HashMap<String, WebContent> getAllReadabilityToCheckDirty(
			SQLiteDatabase db) {

		HashMap<String, WebContent> pageList = new HashMap<String, WebContent>();
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE_READ, new String[] { KEY_URL },
					null, null, null, null, null);
			while (cursor.moveToNext()) {
				WebContent item = new WebContent();
				item.setUrl(cursor.getString(0));
				item.setDirty(true);
				pageList.put(item.getUrl(), item);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCursor(cursor);
		}

		return pageList;
	}

	/**
	 * All deletions share one transaction: an exception rolls back every delete in the list, not
	 * just the failing one.
	 */
	public void cleanReadabilityTable(SQLiteDatabase db,
			ArrayList<String> toDelete) {
		db.beginTransaction();
		try {
			for (int i = 0; i < toDelete.size(); i++) {
				deleteReadabilityPage(db, toDelete.get(i));
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Returns only rows with dirty=0, and only their URL, images and success flag; title and HTML
	 * are not loaded.
	 */
	public ArrayList<WebContent> getAllReadabilityPages(SQLiteDatabase db) {

		ArrayList<WebContent> pageList = new ArrayList<WebContent>();
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE_READ, new String[] { KEY_URL,
					KEY_IMAGES, KEY_SUCCESS }, KEY_DIRTY + "=0", null, null,
					null, null);
			while (cursor.moveToNext()) {
				WebContent item = new WebContent();
				item.setUrl(cursor.getString(0));
				item.setImages(cursor.getString(1));
				if (cursor.getInt(2) == 1) {
					item.setSuccess(true);
				} else {
					item.setSuccess(false);
				}

				pageList.add(item);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCursor(cursor);
		}

		return pageList;
	}

	/**
	 * Returns the number of rows updated, which is the total row count.
	 */
	public int markDirtyReadabilityTable(SQLiteDatabase db) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DIRTY, 1);
		return db.update(DATABASE_TABLE_READ, initialValues, null, null);
	}

	/**
	 * True when a row with this URL existed and was updated.
	 */
	public boolean markNonDirtyReadability(SQLiteDatabase db, String url) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DIRTY, 0);
		return db.update(DATABASE_TABLE_READ, initialValues, KEY_URL + "=?",
				new String[] { url }) > 0;
	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Any version change drops the table, so all stored pages are lost rather than migrated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_READ);
		onCreate(db);
	}

	/**
	 * Returns false for a table that was already empty.
	 */
	public boolean emptyTable(SQLiteDatabase db) {
		return db.delete(DATABASE_TABLE_READ, null, null) > 0;
	}

	/**
	 * Creates the folder when needed and overwrites any existing file, using the platform default
	 * charset; all errors are ignored.
	 */
	private void storeCacheFile(String cacheFileName, String cacheFileContent) {
		try {
			File dir = new File(getPreferredPath());

			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(getPreferredPath(), cacheFileName);
			if (!file.exists()) {
				file.createNewFile();
			} 

			FileOutputStream fstream = new FileOutputStream(file);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fstream);
			myOutWriter.write(cacheFileContent);
			myOutWriter.close();

		} catch (Exception e) {

		}
	}

	/**
	 * readLine strips line terminators, so the returned text has no newlines; an empty file gives
	 * "", and a missing file or a read error gives null.
	 */
	private String loadCacheFile(String fileName) {

		File file = new File(getPreferredPath(), fileName);
		String result = "";
		try {
			if (file.exists()) {
				FileInputStream is = new FileInputStream(file);
				InputStreamReader inputreader = new InputStreamReader(is);
				BufferedReader buffreader = new BufferedReader(inputreader);

				String line;
				while ((line = buffreader.readLine()) != null) {
					result += line;
				}
				is.close();
				return result;
			}
		} catch (Exception ex) {

		}
		return null;
	}

	private void deleteCacheFile(String fileName) {
		File file = new File(getPreferredPath(), fileName);

		// A File built by its constructor is never null, so the delete always runs.
		if (file != null) {
			file.delete();
		}
	}

	private boolean hasCacheFile(String fileName) {
		File file = new File(getPreferredPath(), fileName);
		if (file != null) {
			return file.exists();
		} else {
			return false;
		}
	}

}
