/*
 * Keeps a local SQLite copy of three kinds of rows and turns them back into CategoryItem and
 * ChannelDescriptionItem lists: categories, channel items keyed by ccid and category, and feed-URL
 * items. Every method takes its SQLiteDatabase from the caller, so opening and closing the
 * database stay with the caller. Bulk inserts and bulk flag updates each run inside one
 * transaction. Each table's UNIQUE ... ON CONFLICT REPLACE clause makes a re-sent row overwrite
 * the stored one instead of failing. The isAdded flag on channel items can be cleared for all rows
 * with setChannelItemNotAdded and then set to 1 for a chosen ccid list with setChannelItemsAdded.
 */
package com.velrivik.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.velrivik.android.data.type.CategoryItem;
import com.velrivik.android.data.type.ChannelDescriptionItem;

import java.util.ArrayList;

public class ServerChannelDatabaseHelper extends SQLiteOpenHelper implements
		BaseColumns {

	private static final String DATABASE_NAME = "MiniWebChannel";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on next open, which drops all
	 * three tables, so every cached row is lost on a version bump.
	 */
	private static final int DATABASE_VERSION = 10;
	private static final String DATABASE_TABLE_CHANNEL_CATEGORY = "channel_category";
	private static final String DATABASE_TABLE_CHANNEL_ITEM = "channel_item";
	private static final String DATABASE_TABLE_GOOGLE_READER_ITEM = "google_reader_item";

	// Common
	public static final String KEY_ROWID = "_id";

	// Category columns
	public static final String KEY_CATEGORY_NAME_EN = "channel_en";
	public static final String KEY_CATEGORY_NAME_CN = "channel_cn";
	public static final String KEY_CATEGORY_NAME_TW = "channel_tw";
	public static final String KEY_CATEGORY_DESC_EN = "channel_desc_en";
	public static final String KEY_CATEGORY_DESC_CN = "channel_desc_cn";
	public static final String KEY_CATEGORY_DESC_TW = "channel_desc_tw";
	public static final String KEY_IMAGEURL = "imageURL";

	// Channel Item
	public static final String KEY_TITLE = "title";
	public static final String KEY_DESC = "description";
	public static final String KEY_CCID = "ccid";
	public static final String KEY_ADDED = "isAdded";
	public static final String KEY_MASHUPTYPE = "mashupType";

	// Google Reader Item
	public static final String KEY_FEED_URL = "feed_url";

	/**
	 * ON CONFLICT REPLACE on channel_en means inserting a category whose English name is already
	 * stored deletes the old row and inserts the new one, which gets a fresh _id.
	 */
	private static final String DATABASE_CREATE_CHANNEL_CATEGORY = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE_CHANNEL_CATEGORY
			+ " ("
			+ KEY_ROWID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_CATEGORY_NAME_EN
			+ " TEXT, "
			+ KEY_CATEGORY_NAME_CN
			+ " TEXT, "
			+ KEY_CATEGORY_NAME_TW
			+ " TEXT, "
			+ KEY_CATEGORY_DESC_EN
			+ " TEXT, "
			+ KEY_CATEGORY_DESC_CN
			+ " TEXT, "
			+ KEY_CATEGORY_DESC_TW
			+ " TEXT, "
			+ KEY_IMAGEURL
			+ " TEXT, "
			+ " UNIQUE"
			+ " (" + KEY_CATEGORY_NAME_EN + ") ON CONFLICT REPLACE ) ";

	/**
	 * Uniqueness is on the (ccid, channel_en) pair, so one ccid can be stored once per category;
	 * re-inserting an existing pair replaces the whole row, including its isAdded value.
	 */
	private static final String DATABASE_CREATE_CHANNEL_ITEM = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE_CHANNEL_ITEM
			+ " ("
			+ KEY_ROWID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_TITLE
			+ " TEXT, "
			+ KEY_DESC
			+ " TEXT, "
			+ KEY_CCID
			+ " TEXT, "
			+ KEY_ADDED
			+ " INTEGER, "
			+ KEY_MASHUPTYPE
			+ " TEXT, "
			+ KEY_CATEGORY_NAME_EN
			+ " TEXT, "
			+ KEY_IMAGEURL
			+ " TEXT, "
			+ " UNIQUE" + " (" + KEY_CCID + ", " + KEY_CATEGORY_NAME_EN
			+ ") ON CONFLICT REPLACE ) ";

	/**
	 * Here only feed_url is unique, so two items with the same URL but different categories
	 * collapse into one row, the one inserted later.
	 */
	private static final String DATABASE_CREATE_GOOGLE_READER_ITEM = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE_GOOGLE_READER_ITEM
			+ " ("
			+ KEY_ROWID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_TITLE
			+ " TEXT, "
			+ KEY_DESC
			+ " TEXT, "
			+ KEY_FEED_URL
			+ " TEXT, "
			+ KEY_ADDED
			+ " INTEGER, "
			+ KEY_MASHUPTYPE
			+ " TEXT, "
			+ KEY_CATEGORY_NAME_EN
			+ " TEXT, "
			+ KEY_IMAGEURL
			+ " TEXT, " + " UNIQUE" + " (" + KEY_FEED_URL + ") ON CONFLICT REPLACE ) ";

	/**
	 * Indexes the column that getChannelItemByCategory filters on.
	 */
	private static final String DATABASE_CREATE_CATEGORY_INDEX_ON_ITEM_TABLE = "CREATE INDEX IF NOT EXISTS catindex on channel_item(channel_en)";

	/**
	 * The name and version given here decide which database file is opened and whether onCreate or
	 * onUpgrade runs on first access.
	 */
	public ServerChannelDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses IF NOT EXISTS, so running this against existing tables changes
		// nothing. When called from onUpgrade or clear, this transaction nests inside theirs, and
		// the outer one commits only if this inner one was marked successful.
		db.beginTransaction();
		try {
			db.execSQL(DATABASE_CREATE_CHANNEL_CATEGORY);
			db.execSQL(DATABASE_CREATE_CHANNEL_ITEM);
			db.execSQL(DATABASE_CREATE_GOOGLE_READER_ITEM);
			db.execSQL(DATABASE_CREATE_CATEGORY_INDEX_ON_ITEM_TABLE);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Ignores oldVersion and newVersion: every upgrade drops the three tables and rebuilds
		// them empty. catindex is rebuilt too, because dropping channel_item drops its index.
		db.beginTransaction();
		try {
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CHANNEL_CATEGORY);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CHANNEL_ITEM);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_GOOGLE_READER_ITEM);
			onCreate(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Same drop-and-recreate as onUpgrade, callable at any time; afterwards the schema is current
	 * and all three tables are empty.
	 */
	public void clear(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CHANNEL_CATEGORY);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CHANNEL_ITEM);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_GOOGLE_READER_ITEM);
			onCreate(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns false if any insert reported -1, but the transaction still commits, so the rows that
	 * did insert are kept. dataArray must not be null; an empty list commits nothing and returns
	 * true.
	 */
	public boolean insertChannelCategory(SQLiteDatabase db,
			ArrayList<CategoryItem> dataArray) {

		boolean allInserted = true;
		db.beginTransaction();
		try {

			for (int i = 0; i < dataArray.size(); i++) {
				CategoryItem singleRecord = dataArray.get(i);
				ContentValues initialValues = new ContentValues();
				initialValues
						.put(KEY_CATEGORY_NAME_EN, singleRecord.getEnglishName());
				initialValues.put(KEY_CATEGORY_NAME_CN,
						singleRecord.getSimplifiedChineseName());
				initialValues.put(KEY_CATEGORY_NAME_TW,
						singleRecord.getTraditionalChineseName());
				initialValues.put(KEY_CATEGORY_DESC_EN,
						singleRecord.getEnglishDescription());
				initialValues.put(KEY_CATEGORY_DESC_CN,
						singleRecord.getChineseDescription());
				initialValues.put(KEY_CATEGORY_DESC_TW,
						singleRecord.getChineseDescription());
				initialValues.put(KEY_IMAGEURL, singleRecord.getIconUrl());
				long rowId = db.insert(DATABASE_TABLE_CHANNEL_CATEGORY, null,
						initialValues);

				if (rowId < 0) {
					allInserted = false;
				}

			}

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}

		return allInserted;
	}

	/**
	 * Reads every category row. The indexes passed to getString refer to positions in the
	 * projection array, so reordering one means reordering the other. An exception while reading
	 * is printed, and the rows gathered so far are returned.
	 */
	public ArrayList<CategoryItem> getCategories(SQLiteDatabase db) {

		ArrayList<CategoryItem> allCategories = new ArrayList<CategoryItem>();
		Cursor cursor = db.query(DATABASE_TABLE_CHANNEL_CATEGORY, new String[] {
				KEY_CATEGORY_NAME_EN, KEY_CATEGORY_NAME_CN,
				KEY_CATEGORY_NAME_TW, KEY_CATEGORY_DESC_EN,
				KEY_CATEGORY_DESC_CN, KEY_CATEGORY_DESC_TW, KEY_IMAGEURL },
				null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				CategoryItem singleCategory = new CategoryItem();
				singleCategory.setEnglishName(cursor.getString(0));
				singleCategory.setSimplifiedChineseName(cursor.getString(1));
				singleCategory.setTraditionalChineseName(cursor.getString(2));
				singleCategory.setEnglishDescription(cursor.getString(3));
				singleCategory.setChineseDescription(cursor.getString(4));
				singleCategory.setIconUrl(cursor.getString(6));
				allCategories.add(singleCategory);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both the normal and the error path, so the cursor is released either way.
			closeCursor(cursor);
		}

		return allCategories;
	}

	/**
	 * Unlike insertChannelCategory, this method treats a null list as nothing to insert and
	 * reports success.
	 */
	public boolean insertChannelItem(SQLiteDatabase db,
			ArrayList<ChannelDescriptionItem> channelItemDataArray) {

		if (channelItemDataArray == null)
			return true;

		boolean allInserted = true;

		db.beginTransaction();

		try {

			for (int i = 0; i < channelItemDataArray.size(); i++) {
				ChannelDescriptionItem singleChannelItemRecord = channelItemDataArray
						.get(i);
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_TITLE, singleChannelItemRecord.getTitle());
				initialValues.put(KEY_DESC, singleChannelItemRecord.getDescription());
				initialValues.put(KEY_CCID, singleChannelItemRecord.getId());
				initialValues.put(KEY_IMAGEURL, singleChannelItemRecord.getImage());
				// Because of the (ccid, channel_en) replace rule, re-inserting a stored item
				// overwrites its isAdded with whatever the incoming item carries.
				initialValues.put(KEY_ADDED, singleChannelItemRecord.getAdded());
				initialValues.put(KEY_MASHUPTYPE, singleChannelItemRecord.getType());
				initialValues.put(KEY_CATEGORY_NAME_EN,
						singleChannelItemRecord.getCategoryeEnglishName());
				long rowId = db.insert(DATABASE_TABLE_CHANNEL_ITEM, null, initialValues);

				if (rowId < 0) {
					allInserted = false;
				}
			}

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}

		return allInserted;
	}

	/**
	 * A null where clause updates every row of channel_item. Returns the number of rows changed,
	 * which is 0 for an empty table.
	 */
	public int setChannelItemNotAdded(SQLiteDatabase db) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ADDED, 0);

		int status = db.update(DATABASE_TABLE_CHANNEL_ITEM, initialValues, null, null);

		return status;
	}

	/**
	 * Sets isAdded to 1 for each ccid, all in one transaction. The update matches on ccid alone,
	 * so a ccid stored under several categories is marked in all of them, and a ccid with no row
	 * is skipped silently. Example: ccids [a, b], where a is stored under two categories, updates
	 * three rows.
	 */
	public void setChannelItemsAdded(SQLiteDatabase db, ArrayList<String> ccids) {
		db.beginTransaction();
		try {
			for (int i = 0; i < ccids.size(); i++) {
				updateChannelItemStatus(db, ccids.get(i), 1);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The ccid is bound as a ? parameter rather than pasted into the SQL. Returns the count of
	 * rows whose ccid matched.
	 */
	public int updateChannelItemStatus(SQLiteDatabase db, String ccid, int added) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ADDED, added);

		int status = db.update(DATABASE_TABLE_CHANNEL_ITEM, initialValues, KEY_CCID + "=?",
				new String[] { ccid });

		return status;

	}

	/**
	 * Matches channel_en exactly through catindex; SQLite's default comparison for = is
	 * case-sensitive. Read errors are printed, and the partial list is returned.
	 */
	public ArrayList<ChannelDescriptionItem> getChannelItemByCategory(SQLiteDatabase db,
			String categoryEnglishName) {

		ArrayList<ChannelDescriptionItem> channelItems = new ArrayList<ChannelDescriptionItem>();
		Cursor cursor = db.query(DATABASE_TABLE_CHANNEL_ITEM, new String[] { KEY_TITLE, KEY_DESC,
				KEY_CCID, KEY_IMAGEURL, KEY_ADDED, KEY_MASHUPTYPE, KEY_CATEGORY_NAME_EN },
				KEY_CATEGORY_NAME_EN + "=?", new String[] { categoryEnglishName }, null, null,
				null);

		try {

			while (cursor.moveToNext()) {
				ChannelDescriptionItem channelItem = new ChannelDescriptionItem();
				channelItem.setTitle(cursor.getString(0));
				channelItem.setDescription(cursor.getString(1));
				channelItem.setId(cursor.getString(2));
				channelItem.setImage(cursor.getString(3));
				channelItem.setAdded(cursor.getInt(4));
				channelItem.setType(cursor.getString(5));
				channelItem.setCategoryeEnglishName(cursor.getString(6));
				channelItems.add(channelItem);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}

		return channelItems;
	}

	/** Google Reader item methods **/
	public boolean insertGoogleReaderItems(SQLiteDatabase db,
			ArrayList<ChannelDescriptionItem> channelItemDataArray) {

		// A null list returns true without touching the table, so the old rows stay.
		if (channelItemDataArray == null)
			return true;

		boolean allInserted = true;

		db.beginTransaction();

		try {

			// Unlike insertChannelItem, this replaces the whole table. Deleting inside the same
			// transaction means a failure before commit rolls back to the old contents rather than
			// leaving the table empty.
			db.delete(DATABASE_TABLE_GOOGLE_READER_ITEM, null, null);
			for (int i = 0; i < channelItemDataArray.size(); i++) {
				ChannelDescriptionItem singleChannelItemRecord = channelItemDataArray
						.get(i);
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_TITLE, singleChannelItemRecord.getTitle());
				initialValues.put(KEY_DESC, singleChannelItemRecord.getDescription());
				// The channel URL fills the unique feed_url column, where insertChannelItem stores
				// getId into ccid.
				initialValues.put(KEY_FEED_URL, singleChannelItemRecord.getChannelUrl());
				initialValues.put(KEY_IMAGEURL, singleChannelItemRecord.getImage());
				initialValues.put(KEY_ADDED, singleChannelItemRecord.getAdded());
				initialValues.put(KEY_MASHUPTYPE, singleChannelItemRecord.getType());
				initialValues.put(KEY_CATEGORY_NAME_EN,
						singleChannelItemRecord.getCategoryeEnglishName());
				long rowId = db.insert(DATABASE_TABLE_GOOGLE_READER_ITEM, null, initialValues);

				if (rowId < 0) {
					allInserted = false;
				}
			}

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}

		return allInserted;
	}

	/**
	 * Same read pattern as getChannelItemByCategory but over the whole table, filling channelUrl
	 * instead of id; read errors give a partial list.
	 */
	public ArrayList<ChannelDescriptionItem> getGoogleReaderItems(SQLiteDatabase db) {
		ArrayList<ChannelDescriptionItem> channelItems = new ArrayList<ChannelDescriptionItem>();
		Cursor cursor = db.query(DATABASE_TABLE_GOOGLE_READER_ITEM, new String[] { KEY_TITLE, KEY_DESC,
				KEY_FEED_URL, KEY_IMAGEURL, KEY_ADDED, KEY_MASHUPTYPE, KEY_CATEGORY_NAME_EN },
				null, null, null, null, null);

		try {

			while (cursor.moveToNext()) {
				ChannelDescriptionItem channelItem = new ChannelDescriptionItem();
				channelItem.setTitle(cursor.getString(0));
				channelItem.setDescription(cursor.getString(1));
				channelItem.setChannelUrl(cursor.getString(2));
				channelItem.setImage(cursor.getString(3));
				channelItem.setAdded(cursor.getInt(4));
				channelItem.setType(cursor.getString(5));
				channelItem.setCategoryeEnglishName(cursor.getString(6));
				channelItems.add(channelItem);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}

		return channelItems;
	}

	/**
	 * Empties the feed-URL table without a transaction and returns how many rows were removed.
	 */
	public int clearGoogleReaderTable(SQLiteDatabase db) {
		int status = db.delete(DATABASE_TABLE_GOOGLE_READER_ITEM, null, null);

		return status;
	}

	/**
	 * Marks each given URL with isAdded = 1 in one transaction. Because feed_url is unique, each
	 * URL matches at most one row.
	 */
	public void setGoogleReaderItemsAdded(SQLiteDatabase db, ArrayList<String> channelUrls) {
		db.beginTransaction();
		try {
			for (int i = 0; i < channelUrls.size(); i++) {
				updateGoogleReaderItemStatus(db, channelUrls.get(i), 1);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The URL is bound as a parameter. Returns 0 or 1 given the unique feed_url.
	 */
	public int updateGoogleReaderItemStatus(SQLiteDatabase db, String url, int added) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ADDED, added);

		int status = db.update(DATABASE_TABLE_GOOGLE_READER_ITEM, initialValues, KEY_FEED_URL
				+ "=?", new String[] { url });

		return status;

	}

	/**
	 * Checks isClosed first, so calling this on an already closed cursor is harmless.
	 */
	private void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
