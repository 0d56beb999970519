/*
 * Keeps the app's local SQLite store of channels, each channel's RSS items or web clip, saved
 * notes, the single signed-in user and per-channel ad settings. Every public method takes the
 * SQLiteDatabase from its caller and only maps between type objects and rows through ContentValues
 * and Cursor column positions. Channels, RSS items, web clips and notes carry a dirty flag used as
 * mark-and-sweep: a table-wide mark sets 1, per-row calls reset it to 0, and a clean call deletes
 * whatever is still 1. Channel refreshes stage fresh content in the *_new columns, and
 * markChannelClean later moves it into the visible columns. Bulk replace methods empty a table and
 * refill it, mostly inside one transaction, so a failure leaves the old rows.
 */
package com.velrivik.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.velrivik.android.data.type.ChannelAdvertisement;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.MashupType;
import com.velrivik.android.data.type.NoteItem;
import com.velrivik.android.data.type.RSSItem;
import com.velrivik.android.data.type.User;
import com.velrivik.android.data.type.WebContent;
import com.velrivik.android.data.util.DateUtils;
import com.velrivik.android.data.util.MiniWebUtilities;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Holds no cached data, only the context and a log switch, so the caller picks readable or
 * writable access and may wrap several calls in one outer transaction; Android nests these, and an
 * inner endTransaction without success makes the whole outer transaction roll back.
 */
public class MiniWebDatabaseHelper extends SQLiteOpenHelper implements
		BaseColumns
{

	private static final String DATABASE_TABLE_CHANNEL = "channel_item";
	private static final String DATABASE_TABLE_RSS = "rss_item";
	/**
	 * onCreate never creates this table; it appears only in the DROP list of onUpgrade, so any
	 * existing copy is removed on upgrade.
	 */
	private static final String DATABASE_TABLE_READ = "read";
	private static final String DATABASE_TABLE_WEBCLIP = "web_clip";
	private static final String DATABASE_TABLE_NOTE = "note";
	private static final String DATABASE_TABLE_USER = "login_user";
	private static final String DATABASE_TABLE_CHANNEL_AD = "channel_ad";
	private static final String DATABASE_NAME = "MiniWeb";
	private static final String SD_CARD_PATH = "miniweb";

	/**
	 * Same string as BaseColumns._ID, so cursors over these tables expose the _id column that
	 * Android cursor adapters look for.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TITLE = "title";
	/**
	 * Links a channel to its RSS items, its web clip and to notes; it is unique in the channel,
	 * web_clip and note tables, but only indexed in rss_item, where one channel owns many rows.
	 */
	public static final String KEY_CRAMID = "cramID";
	public static final String KEY_HTML = "html";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_URL = "url";
	public static final String KEY_LINK = "link";
	public static final String KEY_TYPE = "type";
	public static final String KEY_VERSION_ID = "version";
	/**
	 * Stored as 1 or 0; every reader treats only the value 1 as dirty, so NULL or any other value
	 * reads as clean.
	 */
	public static final String KEY_DIRTY = "dirty";
	/**
	 * The stored column name is this exact string; changing it without raising the schema version
	 * leaves queries naming a column that existing databases lack.
	 */
	public static final String KEY_MODIFIED = "modifed";
	/**
	 * Written only as the text "false" by createNote and updateNote, and read back as a string.
	 */
	public static final String KEY_REPLACE = "isReplace";
	public static final String KEY_BLOB = "blob";
	/**
	 * Column in the note table that shares its text with the name of the dropped read table; the
	 * two are unrelated in this code.
	 */
	public static final String KEY_FROM_READ_LATER = "read";
	public static final String KEY_NOTE_VERSION = "note_version";

	public static final String KEY_CCID = "CCID";
	public static final String KEY_DESC = "description";
	public static final String KEY_IMAGEURL = "imageURL";
	public static final String KEY_SUBTITLE1 = "subtitle1";
	public static final String KEY_SUBTITLE2 = "subtitle2";
	public static final String KEY_IMAGE_WIDTH = "image_width";
	public static final String KEY_IMAGE_HEIGHT = "image_height";
	/**
	 * The *_new columns hold channel content staged by updateChannelList and moved into the plain
	 * columns by markChannelClean; an empty string means nothing is pending.
	 */
	public static final String KEY_DESC_NEW = "description_new";
	public static final String KEY_IMAGEURL_NEW = "imageURL_new";
	public static final String KEY_SUBTITLE1_NEW = "subtitle1_new";
	public static final String KEY_SUBTITLE2_NEW = "subtitle2_new";
	public static final String KEY_CONTENTUPDATE = "content_update";
	/**
	 * Despite its text, this column holds the staged content update time, not the refresh time
	 * kept in KEY_LASTUPDATE.
	 */
	public static final String KEY_CONTENTUPDATE_NEW = "lastupdate_new";
	public static final String KEY_LASTUPDATE = "last_update";// the last
																// refresh time

	public static final String KEY_CHANNEL_ORDER = "channel_order";
	/**
	 * Position of an item within the list given to the writer; getRSSByChannel sorts on it to
	 * return items in feed order.
	 */
	public static final String KEY_RSS_ORDER = "rss_order";
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_FACEBOOK_ID = "facebookid";
	public static final String KEY_ITEM_ID = "item_id";

	public static final String KEY_AD_ALT_1 = "ad_alt_1";
	public static final String KEY_AD_ALT_2 = "ad_alt_2";
	public static final String KEY_AD_ALT_3 = "ad_alt_3";
	public static final String KEY_ADMOB_ID = "admob_id";
	public static final String KEY_ADSENSE_URL = "adsense_url";
	public static final String KEY_IMAGES = "images";

	private static final String CRAMID_INDEX = "cramid_index";
	/**
	 * Holds at most one row as long as writes go through replaceUser, which deletes every row
	 * before inserting.
	 */
	private static final String DATABASE_CREATE_USER = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE_USER
			+ "("
			+ KEY_ROWID
			+ // 0
			" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_USERNAME
			+ " TEXT, "
			+ KEY_PASSWORD
			+ " TEXT, "
			+ KEY_FACEBOOK_ID + " TEXT )";
	/**
	 * UNIQUE on cramID with ON CONFLICT REPLACE means any insert with an existing cramID deletes
	 * the old row and inserts a new one with a new _id, which is what lets updateChannel act as an
	 * upsert.
	 */
	private static final String DATABASE_CREATE_CHANNEL = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE_CHANNEL
			+ "("
			+ KEY_ROWID
			+ // 0
			" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_CRAMID
			+ " TEXT, "
			+ KEY_CCID
			+ " TEXT, "
			+ KEY_TYPE
			+ " TEXT, "
			+ KEY_TITLE
			+ " TEXT, "
			+ KEY_SUBTITLE1
			+ " TEXT, "
			+ KEY_SUBTITLE2
			+ " TEXT, "
			+ KEY_DESC
			+ " TEXT, "
			+ KEY_IMAGEURL
			+ " TEXT, "
			+ KEY_SUBTITLE1_NEW
			+ " TEXT, "
			+ KEY_SUBTITLE2_NEW
			+ " TEXT, "
			+ KEY_DESC_NEW
			+ " TEXT, "
			+ KEY_IMAGEURL_NEW
			+ " TEXT, "
			+ KEY_CONTENTUPDATE_NEW
			+ " TEXT, "
			+ KEY_URL
			+ " TEXT, "
			+ KEY_CONTENTUPDATE
			+ " TEXT, "
			+ KEY_LASTUPDATE
			+ " TEXT, "
			+ KEY_CHANNEL_ORDER
			+ " INTEGER, "
			+ KEY_ACTIVE
			+ " INTEGER, "
			+ KEY_DIRTY
			+ " INTEGER, UNIQUE (" + KEY_CRAMID + ") ON CONFLICT REPLACE )";

	/**
	 * Same upsert rule as the channel table: one web clip per cramID.
	 */
	private static final String DATABASE_CREATE_WEBCLIP = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE_WEBCLIP
			+ " ("
			+ KEY_ROWID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_CRAMID
			+ " TEXT, "
			+ KEY_TITLE
			+ " TEXT, "
			+ KEY_URL
			+ " TEXT, "
			+ KEY_HTML
			+ " TEXT, "
			+ KEY_DIRTY + " INTEGER, UNIQUE (" + KEY_CRAMID + ") ON CONFLICT REPLACE )";

	/**
	 * No uniqueness here, since each channel has many items; they are always removed and rewritten
	 * per channel or for the whole table.
	 */
	private static final String DATABASE_CREATE_RSS = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE_RSS
			+ " ("
			+ KEY_ROWID
			+ // 0
			" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_CRAMID
			+ " TEXT, "
			+ KEY_TITLE
			+ " TEXT, "
			+ KEY_DESC
			+ " TEXT, "
			+ KEY_IMAGEURL
			+ " TEXT, "
			+ KEY_IMAGE_WIDTH
			+ " INTEGER, "
			+ KEY_IMAGE_HEIGHT
			+ " INTEGER, "
			+ KEY_URL
			+ " TEXT, "
			+ KEY_CHANNEL_ORDER
			+ " INTEGER, "
			+ KEY_RSS_ORDER
			+ " INTEGER, "
			+ KEY_ITEM_ID
			+ " TEXT, "
			+ KEY_CONTENTUPDATE
			+ " TEXT, " + KEY_DIRTY + " INTEGER)";

	/**
	 * Supports the per-channel deletes and queries on rss_item, which filter only on cramID.
	 */
	private static final String DATABASE_CREATE_CRAMID_INDEX_ON_RSS_TABLE = "CREATE INDEX IF NOT EXISTS "
			+ CRAMID_INDEX
			+ " ON "
			+ DATABASE_TABLE_RSS
			+ " ("
			+ KEY_CRAMID + ")";
	/**
	 * The cramID uniqueness makes a plain insert of an existing note id replace that note, which
	 * addNotes and replaceAllNotes rely on through createNote.
	 */
	private static final String DATABASE_CREATE_NOTE = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE_NOTE
			+ " ("
			+ KEY_ROWID
			+ // 0
			" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_CRAMID
			+ " TEXT, "
			+ KEY_TITLE
			+ " TEXT, "
			+ KEY_DESC
			+ " TEXT, "
			+ KEY_IMAGEURL
			+ " TEXT, "
			+ KEY_HTML
			+ " TEXT ,"
			+ KEY_FROM_READ_LATER
			+ " INTEGER ,"
			+ KEY_VERSION_ID
			+ " INTEGER ,"
			+ KEY_MODIFIED
			+ " INTEGER, "
			+ KEY_REPLACE
			+ " TEXT, "
			+ KEY_LASTUPDATE
			+ " TEXT, "
			+ KEY_URL
			+ " TEXT, "
			+ KEY_IMAGES
			+ " TEXT, "
			+ KEY_DIRTY
			+ " TEXT" 
			+", UNIQUE (" + KEY_CRAMID +") ON CONFLICT REPLACE ) ";

	/**
	 * Has no _id column; rows are keyed only by CCID, and a second insert for the same CCID
	 * replaces the first.
	 */
	private static final String DATABASE_CREATE_CHANNEL_AD = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE_CHANNEL_AD
			+ "("
			+ KEY_CCID
			+ // 0
			" TEXT, "
			+ KEY_ADMOB_ID
			+ " TEXT, "
			+ KEY_ADSENSE_URL
			+ " TEXT, "
			+ KEY_AD_ALT_1
			+ " TEXT, "
			+ KEY_AD_ALT_2
			+ " TEXT, "
			+ KEY_AD_ALT_3
			+ " TEXT, UNIQUE (" + KEY_CCID + ") ON CONFLICT REPLACE )";

	private Context mContext;
	/**
	 * Log tag used by the timing messages, which are written only while ENABLE_LOG is true.
	 */
	static final String LOG_TAG = "db";
	/**
	 * Off by default; when switched on, the update and replace methods log their durations at
	 * error level.
	 */
	boolean ENABLE_LOG = false;

	/**
	 * Raising the version number passed here makes the framework call onUpgrade, which wipes every
	 * table and keeps only the user row.
	 */
	public MiniWebDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, 10);
		mContext = context;
	}

	/**
	 * Creates all tables in one transaction so a failure leaves no partial schema; the RSS index
	 * must come after the RSS table it refers to.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.beginTransaction();
		try {
			db.execSQL(DATABASE_CREATE_USER);
			db.execSQL(DATABASE_CREATE_CHANNEL);
			db.execSQL(DATABASE_CREATE_WEBCLIP);
			db.execSQL(DATABASE_CREATE_RSS);
			db.execSQL(DATABASE_CREATE_NOTE);
			db.execSQL(DATABASE_CREATE_CHANNEL_AD);

			db.execSQL(DATABASE_CREATE_CRAMID_INDEX_ON_RSS_TABLE);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Ignores oldVersion and newVersion: any upgrade drops every table and rebuilds the schema.
	 * The stored user is the only data carried across. onCreate and replaceUser open nested
	 * transactions, and a failure in either rolls back the whole upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.beginTransaction();
		try {
			// Read before the drops; the old schema must have login_user with these four columns,
			// otherwise the query throws and the upgrade rolls back.
			User user = getUser(db);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_USER);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CHANNEL);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_RSS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_WEBCLIP);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_READ);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NOTE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CHANNEL_AD);
			onCreate(db);
			if (user != null) {
				replaceUser(db, user);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes every user row and then inserts the given one, both in one transaction, so the table
	 * never ends up empty on a failed insert. Returns the new row id, or -1 from insert on
	 * failure.
	 */
	public long replaceUser(SQLiteDatabase db, User u)
	{
		db.beginTransaction();
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_USERNAME, u.getUserName());
			initialValues.put(KEY_PASSWORD, u.getPassword());
			initialValues.put(KEY_FACEBOOK_ID, u.getFacebookId());

			db.delete(DATABASE_TABLE_USER, null, null);
			long res = db.insert(DATABASE_TABLE_USER, null, initialValues);
			db.setTransactionSuccessful();
			return res;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the number of rows removed, 0 when no user was stored.
	 */
	public int clearUser(SQLiteDatabase db)
	{
		return db.delete(DATABASE_TABLE_USER, null, null);
	}

	/**
	 * Returns null when no user row exists; if there were several rows, only the first the query
	 * returns would be read.
	 */
	public User getUser(SQLiteDatabase db)
	{
		User u = new User();
		Cursor c = db.query(DATABASE_TABLE_USER, new String[] { KEY_ROWID,
				KEY_USERNAME, KEY_PASSWORD, KEY_FACEBOOK_ID }, null, null,
				null, null, null);
		if (c != null) {
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			u.setUserName(c.getString(1));
			u.setPassword(c.getString(2));
			u.setFacebookId(c.getString(3));
			closeCursor(c);
			return u;
		} else {
			return null;
		}
	}

	/**
	 * The projection order here must match the fixed column indexes in extractItemFromCursor. A
	 * null id becomes the literal text "null" through String.valueOf. Returns null when no channel
	 * has that id.
	 */
	public ChannelItem getChannelById(SQLiteDatabase db, String cramID)
	{
		Cursor c = db.query(
				DATABASE_TABLE_CHANNEL,
				new String[] { KEY_ROWID, KEY_TITLE, KEY_TYPE, KEY_CRAMID,
						KEY_SUBTITLE1, KEY_SUBTITLE2, KEY_DESC, KEY_IMAGEURL,
						KEY_CONTENTUPDATE, KEY_CHANNEL_ORDER, KEY_ACTIVE,
						KEY_URL, KEY_CCID, KEY_DIRTY, KEY_SUBTITLE1_NEW,
						KEY_SUBTITLE2_NEW, KEY_DESC_NEW, KEY_IMAGEURL_NEW,
						KEY_CONTENTUPDATE_NEW, KEY_LASTUPDATE },
				KEY_CRAMID + "=?", new String[] { String.valueOf(cramID) },
				null, null, null);
		if (c != null) {
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			ChannelItem ci = extractItemFromCursor(c);
			closeCursor(c);
			return ci;
		} else {
			return null;
		}
	}

	/**
	 * Empties the channel table and writes each item through updateChannel inside one transaction,
	 * so callers see either the old list or the whole new one. It returns true whenever no
	 * exception is thrown; individual insert results are not checked.
	 */
	public boolean replaceChannelList(SQLiteDatabase db,
			ArrayList<ChannelItem> newList)
	{
		db.beginTransaction();
		try {
			emptyChannelTable(db);
			for (int i = 0; i < newList.size(); i++) {
				ChannelItem ci = newList.get(i);
				updateChannel(db, ci);
			}
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Merges a freshly fetched channel list into the stored one. Each old channel that is missing
	 * from newList, or present but inactive, goes into del_list. Each active match keeps its old
	 * refresh time and either stages newer content or keeps its dirty state. Channels found only
	 * in newList are written unchanged. Example: old ids 5 and 7, new list 7 (inactive) and 9
	 * gives del_list [5, 7]; 9 is stored as given.
	 */
	public boolean updateChannelList(SQLiteDatabase db,
			ArrayList<ChannelItem> newList, ArrayList<ChannelItem> oldList)
	{
		long time = System.currentTimeMillis();
		String channelId;
		ArrayList<String> del_list = new ArrayList<String>();
		ChannelItem oldci, ci;
		int id_pos;
		for (int i = 0; i < oldList.size(); i++) {
			oldci = oldList.get(i);
			channelId = oldci.getId();
			// Linear search for each old channel, so the merge costs old size times new size
			// comparisons.
			id_pos = findChannelPosById(newList, channelId);
			if (id_pos == -1) {
				del_list.add(channelId);
			} else {
				ci = newList.get(id_pos);
				// An inactive channel is still written to the table, marked dirty, but its RSS
				// items or web clip are deleted below.
				if (!ci.isActive()) {
					ci.setRefreshing(false);
					ci.setDirty(true);
					del_list.add(channelId);
				} else {
					// Carries the old refresh time onto the new object because the fetched item
					// does not know when it was last refreshed locally.
					ci.setLastUpdateTime(oldci.getLastUpdateTime());
					String oldupdate = oldci.getContentUpdateTime();
					String newupdate = ci.getContentUpdateTime();
					// Taken when DateUtils.isAfter reports the fetched content time as later than
					// the stored one, both read with this pattern.
					if (DateUtils.isAfter(newupdate, oldupdate,
							"yyyy-MM-dd HH:mm:ss")) {
						// Moves the fetched content into the *_new fields and puts the stored
						// content back into the visible fields, so the user sees old content until
						// markChannelClean swaps them.
						ci.setRefreshing(true);
						ci.setDirty(true);
						ci.setDescriptionNew(ci.getDescription());
						ci.setImageNew(ci.getImage());
						ci.setSubtitle1New(ci.getSubtitle1());
						ci.setSubtitle2New(ci.getSubtitle2());
						ci.setContentUpdateTimeNew(ci.getContentUpdateTime());

						// Keep the old content until the channel is marked
						// clean; the new content waits in the *_new fields
						ci.setDescription(oldci.getDescription());
						ci.setImage(oldci.getImage());
						ci.setSubtitle1(oldci.getSubtitle1());
						ci.setSubtitle2(oldci.getSubtitle2());
						ci.setContentUpdateTime(oldci.getContentUpdateTime());
					} else {
						// Content is not newer, so a channel that was still waiting to be marked
						// clean stays dirty and refreshing; otherwise both flags are cleared.
						if (oldci.isDirty()) {
							ci.setRefreshing(true);
							ci.setDirty(true);
						} else {
							ci.setRefreshing(false);
							ci.setDirty(false);
						}
					}
				}
			}
		} 
		if (ENABLE_LOG)
			Log.e(LOG_TAG,
					"updateChannelList computation duration:"
							+ (System.currentTimeMillis() - time));

		time = System.currentTimeMillis();
		// One transaction covers the channel rewrite and every content delete, so an exception
		// leaves the old channel list and all its items in place.
		db.beginTransaction();
		try {
			if (ENABLE_LOG)
				Log.e(LOG_TAG,
						"updateChannelList replace channel list  : "
								+ (System.currentTimeMillis() - time));

			// Nested transaction; it commits only when this outer transaction is marked
			// successful.
			replaceChannelList(db, newList);
			long start;
			for (String id : del_list) {
				// Channel ids must be numeric text; a non-numeric id throws NumberFormatException,
				// which skips setTransactionSuccessful and rolls back the whole update.
				long cramID = Long.parseLong(id);
				start = System.currentTimeMillis();
				// A channel's content is either RSS items or a web clip; the web clip delete is
				// tried only when no RSS row was removed.
				boolean ret = deleteRSSByChannel(db, cramID);
				if (!ret) {
					deleteWebClip(db, cramID);
				}
				if (ENABLE_LOG)
					Log.e(LOG_TAG,"updateChannelList delete " + cramID+" : "+(System.currentTimeMillis()-start));
			}
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}

		if (ENABLE_LOG)
			Log.e(LOG_TAG, "updateChannelList DB duration:" + (System.currentTimeMillis() - time));

		// Returns true on every path that does not throw.
		return true;
	}

	/**
	 * Returns the index of the first item with an equal id, or -1 when none matches.
	 */
	public int findChannelPosById(ArrayList<ChannelItem> cnl, String id)
	{
		for (int i = 0; i < cnl.size(); i++) {
			ChannelItem ci = cnl.get(i);
			if (ci.getId().equals(id))
				return i;
		}
		return -1;
	}

	/**
	 * Promotes staged content for one channel. Each non-empty *_new field replaces its visible
	 * field and is then emptied. Then dirty is cleared, the refresh time is set to now and the row
	 * is rewritten. Example: description "A" with descriptionNew "B" ends as description "B" and
	 * descriptionNew "". An empty staged value means nothing pending, so it leaves the visible
	 * value as it is.
	 */
	public void markChannelClean(SQLiteDatabase db, String cramID)
	{
		db.beginTransaction();
		try {
			// get new instant update content, and update the db if needed
			ChannelItem ci = getChannelById(db, cramID);
			if (!ci.getDescriptionNew().equals("")) {
				ci.setDescription(ci.getDescriptionNew());
				ci.setDescriptionNew("");
			}
			if (!ci.getSubtitle1New().equals("")) {
				ci.setSubtitle1(ci.getSubtitle1New());
				ci.setSubtitle1New("");
			}
			if (!ci.getSubtitle2New().equals("")) {
				ci.setSubtitle2(ci.getSubtitle2New());
				ci.setSubtitle2New("");
			}
			if (!ci.getImageNew().equals("")) {
				ci.setImage(ci.getImageNew());
				ci.setImageNew("");
			}
			if (!ci.getContentUpdateTimeNew().equals("")) {
				ci.setContentUpdateTime(ci.getContentUpdateTimeNew());
				ci.setContentUpdateTimeNew("");
			}
			ci.setDirty(false);
			ci.setLastUpdateTime(MiniWebUtilities.getLocalTime(null));
			// Replaces the row by cramID through the table's ON CONFLICT REPLACE rule.
			updateChannel(db, ci);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns null when the channel is not stored, and the column's stored text otherwise.
	 */
	public String getChannelLastUpdateTime(SQLiteDatabase db, String cramID)
	{
		Cursor c = db.query(DATABASE_TABLE_CHANNEL,
				new String[] { KEY_LASTUPDATE }, KEY_CRAMID + "=?",
				new String[] { String.valueOf(cramID) }, null, null, null);
		if (c != null) {
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			String lastUpdate = c.getString(0);
			closeCursor(c);
			return lastUpdate;
		} else {
			return null;
		}
	}

	/**
	 * Stamps the refresh time of one channel with the current local time; returns false when no
	 * row has that id.
	 */
	public boolean updateChannelLastUpdateTime(SQLiteDatabase db, String cramID)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LASTUPDATE, MiniWebUtilities.getLocalTime(null));

		return db.update(DATABASE_TABLE_CHANNEL, initialValues,
				KEY_CRAMID + "=?", new String[] { cramID }) > 0;
	}

	// this method will replace existing row with same CRAMID
	public long updateChannel(SQLiteDatabase db, ChannelItem ci)
	{
		// Used only for the optional timing log below.
		long start = System.currentTimeMillis();
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, ci.getTitle());
		// Stored as the type's abbreviation; extractItemFromCursor turns it back with
		// MashupType.get.
		initialValues.put(KEY_TYPE, ci.getMashType().getAbbreviation());
		initialValues.put(KEY_CRAMID, ci.getId());
		initialValues.put(KEY_SUBTITLE1, ci.getSubtitle1());
		initialValues.put(KEY_SUBTITLE2, ci.getSubtitle2());
		initialValues.put(KEY_DESC, ci.getDescription());
		initialValues.put(KEY_IMAGEURL, ci.getImage());
		initialValues.put(KEY_CONTENTUPDATE, ci.getContentUpdateTime());
		// Booleans are stored as 1 or 0 because every reader compares against 1.
		if (ci.isDirty()) {
			initialValues.put(KEY_DIRTY, 1);
		} else {
			initialValues.put(KEY_DIRTY, 0);
		}
		if (ci.isActive()) {
			initialValues.put(KEY_ACTIVE, 1);
		} else {
			initialValues.put(KEY_ACTIVE, 0);
		}
		initialValues.put(KEY_URL, ci.getUrl());
		initialValues.put(KEY_CHANNEL_ORDER, ci.getOrder());
		initialValues.put(KEY_CCID, ci.getCCID());

		initialValues.put(KEY_SUBTITLE1_NEW, ci.getSubtitle1New());
		initialValues.put(KEY_SUBTITLE2_NEW, ci.getSubtitle2New());
		initialValues.put(KEY_DESC_NEW, ci.getDescriptionNew());
		initialValues.put(KEY_IMAGEURL_NEW, ci.getImageNew());
		initialValues.put(KEY_CONTENTUPDATE_NEW, ci.getContentUpdateTimeNew());

		// an item that carries no refresh time of its own is stamped with now
		initialValues.put(KEY_LASTUPDATE, ci.getLastUpdateTime() != null ? ci.getLastUpdateTime() : MiniWebUtilities.getLocalTime(null));

		// Upsert by cramID; returns the new row id, or -1 when the insert fails.
		long ret = db.insertWithOnConflict(DATABASE_TABLE_CHANNEL, null,
				initialValues, SQLiteDatabase.CONFLICT_REPLACE);
		long end = System.currentTimeMillis();
		if (ENABLE_LOG)
			Log.e(LOG_TAG,"updateChannel " + ci.getId()+ "duration: " +(end - start));
		return ret;
	}

	/**
	 * The id is a long, so the value placed directly in the WHERE text can only be a number.
	 */
	public boolean deleteChannel(SQLiteDatabase db, long cramID)
	{
		return db.delete(DATABASE_TABLE_CHANNEL, KEY_CRAMID + "=" + cramID,
				null) > 0;
	}

	/**
	 * First half of the channel sweep: mark every row dirty, then cleanChannelTable removes those
	 * that were not written or marked clean since.
	 */
	public boolean markDirtyChannelTable(SQLiteDatabase db)
	{
		ContentValues m = new ContentValues();
		m.put(KEY_DIRTY, 1);
		return db.update(DATABASE_TABLE_CHANNEL, m, null, null) > 0;
	}

	public boolean cleanChannelTable(SQLiteDatabase db)
	{
		return db.delete(DATABASE_TABLE_CHANNEL, KEY_DIRTY + "=1", null) > 0;
	}

	/**
	 * Returns channels that are both dirty and active, meaning they still have staged or
	 * unconfirmed content. An exception while reading is printed and the rows read so far are
	 * returned.
	 */
	public ArrayList<ChannelItem> getChannelsToBeUpdate(SQLiteDatabase db)
	{
		ArrayList<ChannelItem> channelList = new ArrayList<ChannelItem>();
		Cursor c = db.query(
				DATABASE_TABLE_CHANNEL,
				new String[] { KEY_ROWID, KEY_TITLE, KEY_TYPE, KEY_CRAMID,
						KEY_SUBTITLE1, KEY_SUBTITLE2, KEY_DESC, KEY_IMAGEURL,
						KEY_CONTENTUPDATE, KEY_CHANNEL_ORDER, KEY_ACTIVE,
						KEY_URL, KEY_CCID, KEY_DIRTY, KEY_SUBTITLE1_NEW,
						KEY_SUBTITLE2_NEW, KEY_DESC_NEW, KEY_IMAGEURL_NEW,
						KEY_CONTENTUPDATE_NEW, KEY_LASTUPDATE },
				KEY_DIRTY + "=1 and " + KEY_ACTIVE + "=1", null, null, null,
				null);
		try {
			while (c.moveToNext()) {
				ChannelItem ci = extractItemFromCursor(c);
				channelList.add(ci);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCursor(c);
		}
		return channelList;
	}

	/**
	 * Returns every channel sorted by channel_order; on an exception the list holds the rows read
	 * before it.
	 */
	public ArrayList<ChannelItem> getAllChannels(SQLiteDatabase db)
	{
		ArrayList<ChannelItem> channelList = new ArrayList<ChannelItem>();
		Cursor c = null;
		try {
			c = db.query(DATABASE_TABLE_CHANNEL,
					new String[] { KEY_ROWID, KEY_TITLE, KEY_TYPE, KEY_CRAMID,
							KEY_SUBTITLE1, KEY_SUBTITLE2, KEY_DESC,
							KEY_IMAGEURL, KEY_CONTENTUPDATE, KEY_CHANNEL_ORDER,
							KEY_ACTIVE, KEY_URL, KEY_CCID, KEY_DIRTY,
							KEY_SUBTITLE1_NEW, KEY_SUBTITLE2_NEW, KEY_DESC_NEW,
							KEY_IMAGEURL_NEW, KEY_CONTENTUPDATE_NEW,
							KEY_LASTUPDATE }, null, null, null, null,
					KEY_CHANNEL_ORDER);

			while (c.moveToNext()) {
				ChannelItem ci = extractItemFromCursor(c);
				channelList.add(ci);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCursor(c);
		}
		return channelList;
	}

	/**
	 * Reads by fixed column position, so it works only with the 20-column projection used by
	 * getChannelById, getChannelsToBeUpdate and getAllChannels; reordering one projection means
	 * changing all three and this method.
	 */
	private ChannelItem extractItemFromCursor(Cursor c)
	{
		ChannelItem ci = new ChannelItem();
		ci.setTitle(c.getString(1));

		ci.setMashType(MashupType.get(c.getString(2)));
		ci.setId(c.getString(3));
		ci.setSubtitle1(c.getString(4));
		ci.setSubtitle2(c.getString(5));
		ci.setDescription(c.getString(6));
		ci.setImage(c.getString(7));

		ci.setContentUpdateTime(c.getString(8));

	    ci.setOrder(c.getInt(9));
	    
		// Any stored value other than 1 sets the channel inactive.
		int flag = c.getInt(10);
		if (flag==1) ci.setActive(true);
		else ci.setActive(false);
		
		ci.setUrl(c.getString(11));
	 
		ci.setCCID(c.getString(12));
		flag = c.getInt(13);
		if (flag==1) ci.setDirty(true);
		else ci.setDirty(false);

		ci.setSubtitle1New(c.getString(14));
		ci.setSubtitle2New(c.getString(15));
		ci.setDescriptionNew(c.getString(16));
		ci.setImageNew(c.getString(17));
		
		ci.setContentUpdateTimeNew(c.getString(18));
		ci.setLastUpdateTime(c.getString(19));
		return ci;
	}

	public boolean emptyChannelTable(SQLiteDatabase db)
	{
		return db.delete(DATABASE_TABLE_CHANNEL, null, null) > 0;
	}

	// make sure rss from the same mashup will be grouped together
	public boolean replaceAllRSSItems(SQLiteDatabase db,
			ArrayList<RSSItem> allRSS)
	{
		// Becomes false if any insert fails, but the transaction still commits the rows that did
		// succeed.
		boolean ret = true;
		// Increments each time the cramID differs from the previous item's, starting at 1.
		// Example: cramIDs a, a, b, a give orders 1, 1, 2, 3. This is why input must be grouped by
		// channel: a channel split into runs gets several orders.
		int channel_order = 0;
		// Starts empty so the first item normally moves the counter to 1; a first item whose
		// cramID is itself empty keeps order 0.
		String cramID = "";
		db.beginTransaction();
		try {
			// Emptying inside the transaction means a failure restores the old items together with
			// the table contents.
			emptyRSSTable(db);
			for (int i = 0; i < allRSS.size(); i++) {
				long now = System.currentTimeMillis();
				RSSItem ri = allRSS.get(i);
				if (!cramID.equals(ri.getCramID())) {
					cramID = ri.getCramID();
					channel_order++;
				}

				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_TITLE, ri.getTitle());
				initialValues.put(KEY_CRAMID, ri.getCramID());
				initialValues.put(KEY_URL, ri.getLink());
				initialValues.put(KEY_DESC, ri.getDescription());
				initialValues.put(KEY_IMAGEURL, ri.getImage());
				initialValues.put(KEY_CHANNEL_ORDER, channel_order);
				// Uses the index in the whole list, not within the channel, which still sorts each
				// channel's items in input order because the index only grows.
				initialValues.put(KEY_RSS_ORDER, i);
				initialValues.put(KEY_DIRTY, 0);
				initialValues.put(KEY_IMAGE_WIDTH, ri.getImageWidth());
				initialValues.put(KEY_IMAGE_HEIGHT, ri.getImageHeight());
				initialValues.put(KEY_CONTENTUPDATE, ri.getUpdateTime());
				initialValues.put(KEY_ITEM_ID, ri.getItemId());

				long ret1 = db.insert(DATABASE_TABLE_RSS, null, initialValues);

				if (ret1 < 0)
					ret = false;
				if (ENABLE_LOG)
					Log.e(LOG_TAG,"updateRSSTable "+ i + ": "+(System.currentTimeMillis() - now));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return ret;
	}

	/**
	 * Replaces one channel's items and places them all at the given channel position. An exception
	 * returns false after the finally block ends the transaction without success, which rolls back
	 * the delete as well.
	 */
	public boolean updateRSSByChannel(SQLiteDatabase db, String cramID,
			int position, ArrayList<RSSItem> newRSSList)
	{
		long time = System.currentTimeMillis();
		db.beginTransaction();
		boolean ret = true;
		try {
			// Parsed first, so a non-numeric id fails before anything is deleted.
			long cramIDLong = Long.parseLong(cramID);
			deleteRSSByChannel(db, cramIDLong);

			for (int i = 0; i < newRSSList.size(); i++) {
				RSSItem ri = newRSSList.get(i);
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_TITLE, ri.getTitle());
				initialValues.put(KEY_CRAMID, cramID);
				initialValues.put(KEY_URL, ri.getLink());
				initialValues.put(KEY_DESC, ri.getDescription());
				initialValues.put(KEY_IMAGEURL, ri.getImage());
				initialValues.put(KEY_CHANNEL_ORDER, position);
				initialValues.put(KEY_RSS_ORDER, i);
				initialValues.put(KEY_DIRTY, 0);
				initialValues.put(KEY_IMAGE_WIDTH, ri.getImageWidth());
				initialValues.put(KEY_IMAGE_HEIGHT, ri.getImageHeight());
				initialValues.put(KEY_CONTENTUPDATE, ri.getUpdateTime());
				initialValues.put(KEY_ITEM_ID, ri.getItemId());

				long ret1 = db.insert(DATABASE_TABLE_RSS, null, initialValues);

				if (ret1 < 0)
					ret = false;

			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
		}
		long time2 = System.currentTimeMillis();
		if (ENABLE_LOG)
			Log.e(LOG_TAG,"updateRSSByChannel " +cramID + "duration: " +(time2 - time));
		return ret;
	}

	/**
	 * Returns true only when at least one row was removed; updateChannelList uses this to decide
	 * whether to try the web clip table.
	 */
	public boolean deleteRSSByChannel(SQLiteDatabase db, long cramID)
	{
		return db.delete(DATABASE_TABLE_RSS, KEY_CRAMID + "=" + cramID, null) > 0;
	}

	/**
	 * Skips null, empty and the literal text "null" links; the rest come in channel order.
	 */
	public ArrayList<String> getAllRSSLink(SQLiteDatabase db)
	{
		ArrayList<String> rss_links = new ArrayList<String>();
		Cursor c = db.query(DATABASE_TABLE_RSS, new String[] { KEY_URL }, null,
				null, null, null, KEY_CHANNEL_ORDER);
		try {
			while (c.moveToNext()) {
				String link = c.getString(0);
				if (link != null && !link.equals("") && !link.equals("null"))
					rss_links.add(link);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCursor(c);
		}
		return rss_links;
	}

	/**
	 * First half of the RSS sweep, followed by markNonDirtyRSS for kept channels and cleanRSSTable
	 * for the rest.
	 */
	public boolean markDirtyRSSTable(SQLiteDatabase db)
	{
		ContentValues m = new ContentValues();
		m.put(KEY_DIRTY, 1);
		return db.update(DATABASE_TABLE_RSS, m, null, null) > 0;
	}

	/**
	 * Keeps a channel's stored items and also moves them to a new channel position; returns false
	 * when the channel has no items.
	 */
	public boolean markNonDirtyRSS(SQLiteDatabase db, String cramID, int order)
	{
		ContentValues m = new ContentValues();
		m.put(KEY_DIRTY, 0);
		m.put(KEY_CHANNEL_ORDER, order);
		return db.update(DATABASE_TABLE_RSS, m, KEY_CRAMID + "=?",
				new String[] { cramID }) > 0;

	}

	/**
	 * Returns items in rss_order; a read error is printed and the items read so far are returned.
	 */
	public ArrayList<RSSItem> getRSSByChannel(SQLiteDatabase db, String cramID)
	{
		ArrayList<RSSItem> rss = new ArrayList<RSSItem>();
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE_RSS, new String[] { KEY_TITLE,
					KEY_DESC, KEY_URL, KEY_IMAGEURL, KEY_DIRTY,
					KEY_IMAGE_WIDTH, KEY_IMAGE_HEIGHT, KEY_CONTENTUPDATE,
					KEY_ITEM_ID }, KEY_CRAMID + "=?",
					new String[] { String.valueOf(cramID) }, null, null,
					KEY_RSS_ORDER);

			while (cursor.moveToNext()) {
				RSSItem ri = new RSSItem();
				ri.setTitle(cursor.getString(0));
				ri.setDescription(cursor.getString(1));
				ri.setLink(cursor.getString(2));
				ri.setImage(cursor.getString(3));
				// Only 1 marks an item dirty; other values read as clean.
				if (cursor.getInt(4) == 1) {
					ri.setDirty(true);
				} else {
					ri.setDirty(false);
				}
				ri.setImageWidth(cursor.getInt(5));
				ri.setImageHeight(cursor.getInt(6));
				ri.setUpdateTime(cursor.getString(7));
				ri.setItemId(cursor.getString(8));
				rss.add(ri);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return rss;
	}

	/**
	 * Deletes only rows still marked 1, so unmarked items survive the sweep.
	 */
	public boolean cleanRSSTable(SQLiteDatabase db)
	{
		return db.delete(DATABASE_TABLE_RSS, KEY_DIRTY + "=1", null) > 0;
	}

	public boolean emptyRSSTable(SQLiteDatabase db)
	{
		return db.delete(DATABASE_TABLE_RSS, null, null) > 0;
	}

	public boolean emptyWebClipTable(SQLiteDatabase db)
	{
		return db.delete(DATABASE_TABLE_WEBCLIP, null, null) > 0;
	}

	/**
	 * Opens no transaction of its own, so unless the caller wraps it, the empty step and each
	 * insert commit separately. Dirty is not written, so new rows hold NULL, read as clean and are
	 * never removed by cleanWebClipTable. Returns false if any insert fails.
	 */
	public boolean replaceAllWebClip(SQLiteDatabase db,
			ArrayList<WebContent> allClip)
	{

		boolean ret = true;
		emptyWebClipTable(db);
		for (int i = 0; i < allClip.size(); i++) {

			WebContent wc = allClip.get(i);
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_TITLE, wc.getTitle());
			initialValues.put(KEY_CRAMID, wc.getCramID());
			initialValues.put(KEY_URL, wc.getUrl());
			initialValues.put(KEY_HTML, wc.getHTML());

			long ret1 = db.insert(DATABASE_TABLE_WEBCLIP, null, initialValues);

			if (ret1 < 0)
				ret = false;
		}
		return ret;
	}

	/**
	 * Same as replaceAllWebClip; no separate behaviour.
	 */
	public boolean updateWebClipTable(SQLiteDatabase db,
			ArrayList<WebContent> allClip)
	{
		return replaceAllWebClip(db, allClip);
	}

	/**
	 * Upserts one clip by cramID with dirty set to 0; returns false when the insert fails or
	 * throws.
	 */
	public boolean updateWebClip(SQLiteDatabase db, WebContent wc)
	{
		boolean ret = true;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_TITLE, wc.getTitle());
			initialValues.put(KEY_CRAMID, wc.getCramID());
			initialValues.put(KEY_URL, wc.getUrl());
			initialValues.put(KEY_HTML, wc.getHTML());
			initialValues.put(KEY_DIRTY, 0);

			long ret1 = db.insertWithOnConflict(DATABASE_TABLE_WEBCLIP, null,
					initialValues, SQLiteDatabase.CONFLICT_REPLACE);

			if (ret1 < 0)
				ret = false;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns null when no clip has this id; if the query throws, it returns an empty WebContent
	 * instead. The cramID comes from the argument, not the row.
	 */
	public WebContent getWebClipById(SQLiteDatabase db, String cramID)
	{
		WebContent wc = new WebContent();
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE_WEBCLIP, new String[] { KEY_TITLE,
					KEY_CRAMID, KEY_URL, KEY_HTML, KEY_DIRTY }, KEY_CRAMID
					+ "=?", new String[] { String.valueOf(cramID) }, null,
					null, null);

			if (cursor == null)
				return null;
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			wc.setTitle(cursor.getString(0));
			wc.setHTML(cursor.getString(3));
			wc.setUrl(cursor.getString(2));
			wc.setCramID(cramID);
			if (cursor.getInt(4) == 1) {
				wc.setDirty(true);
			} else {
				wc.setDirty(false);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return wc;
	}

	/**
	 * Returns true only when a clip row for this numeric id was removed.
	 */
	public boolean deleteWebClip(SQLiteDatabase db, long cramID)
	{
		return db.delete(DATABASE_TABLE_WEBCLIP, KEY_CRAMID + "=" + cramID,
				null) > 0;
	}

	/**
	 * Keeps one clip through the next cleanWebClipTable; returns false when the id is not stored.
	 */
	public boolean markNonDirtyWebClip(SQLiteDatabase db, String cramID)
	{

		ContentValues m = new ContentValues();
		m.put(KEY_DIRTY, 0);
		return db.update(DATABASE_TABLE_WEBCLIP, m, KEY_CRAMID + "=?",
				new String[] { cramID }) > 0;
	}

	public boolean markDirtyWebClipTable(SQLiteDatabase db)
	{
		ContentValues m = new ContentValues();
		m.put(KEY_DIRTY, 1);
		return db.update(DATABASE_TABLE_WEBCLIP, m, null, null) > 0;
	}

	public boolean cleanWebClipTable(SQLiteDatabase db)
	{
		return db.delete(DATABASE_TABLE_WEBCLIP, KEY_DIRTY + "=1", null) > 0;
	}

	public boolean emptyNoteTable(SQLiteDatabase db)
	{
		return db.delete(DATABASE_TABLE_NOTE, null, null) > 0;
	}

	/**
	 * Note-table sweep: markDirtyNoteTable, then markCleanNote per kept note, then
	 * removeDirtyNotes deletes the rest.
	 */
	public boolean markDirtyNoteTable(SQLiteDatabase db)
	{
		ContentValues m = new ContentValues();
		m.put(KEY_DIRTY, 1);
		return db.update(DATABASE_TABLE_NOTE, m, null, null) > 0;
	}

	/**
	 * Resets dirty on every note at once, which cancels a pending sweep.
	 */
	public boolean markCleanNoteTable(SQLiteDatabase db)
	{
		ContentValues m = new ContentValues();
		m.put(KEY_DIRTY, 0);
		return db.update(DATABASE_TABLE_NOTE, m, null, null) > 0;
	}

	public boolean markCleanNote(SQLiteDatabase db, String cramID)
	{
		ContentValues m = new ContentValues();
		m.put(KEY_DIRTY, 0);
		return db.update(DATABASE_TABLE_NOTE, m, KEY_CRAMID + "=?",
				new String[] { cramID }) > 0;
	}

	public boolean removeDirtyNotes(SQLiteDatabase db)
	{
		return db.delete(DATABASE_TABLE_NOTE, KEY_DIRTY + "=1", null) > 0;
	}

	/**
	 * True as soon as one note has dirty equal to 1; only the first row is checked.
	 */
	public boolean hasDirtyNotes(SQLiteDatabase db)
	{
		Cursor cursor = db.query(DATABASE_TABLE_NOTE, new String[] { KEY_ROWID },
				KEY_DIRTY + "=1", null, null, null, null);
		if (cursor == null)
			return false;
		if (!cursor.moveToFirst()) {
			cursor.close();
			return false;
		} else {
			closeCursor(cursor);
			return true;
		}
	}

	/**
	 * Same check as hasDirtyNotes, on the modified column instead of dirty.
	 */
	public boolean hasModifiedNotes(SQLiteDatabase db)
	{
		Cursor cursor = db.query(DATABASE_TABLE_NOTE, new String[] { KEY_ROWID },
				KEY_MODIFIED + "=1", null, null, null, null);
		if (cursor == null)
			return false;
		if (!cursor.moveToFirst()) {
			cursor.close();
			return false;
		} else {
			closeCursor(cursor);
			return true;
		}
	}

	/**
	 * Inserts every note in one transaction; a note whose id is already stored replaces that row
	 * through the table's conflict rule.
	 */
	public void addNotes(SQLiteDatabase db, ArrayList<NoteItem> notes)
	{
		db.beginTransaction();
		try {
			for (int i = 0; i < notes.size(); i++) {
				createNote(db, notes.get(i));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes by each note's id in one transaction; ids that are not stored are skipped without
	 * error.
	 */
	public void deleteNotes(SQLiteDatabase db, ArrayList<NoteItem> delNotes)
	{
		db.beginTransaction();
		try {
			for (int i = 0; i < delNotes.size(); i++) {
				deleteNoteById(db, delNotes.get(i).getId());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The result reports only whether emptying removed rows: an empty table gives false even when
	 * every insert succeeds, and failed inserts do not change it.
	 */
	public boolean replaceAllNotes(SQLiteDatabase db, ArrayList<NoteItem> allNotes)
	{
		db.beginTransaction();
		boolean ret = true;

		try {
			ret = emptyNoteTable(db);
			for (int i = 0; i < allNotes.size(); i++) {
				createNote(db, allNotes.get(i));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return ret;
	}

	/**
	 * Unlike the other list readers, returns null rather than a partial list when reading throws.
	 * Lists with more than one note come back sorted newest first by sortNoteList.
	 */
	public ArrayList<NoteItem> getAllNotes(SQLiteDatabase db)
	{
		ArrayList<NoteItem> allNotes = new ArrayList<NoteItem>();
		NoteItem ni;
		Cursor cursor = db.query(DATABASE_TABLE_NOTE, new String[] { KEY_ROWID,
				KEY_TITLE, KEY_CRAMID, KEY_VERSION_ID, KEY_DESC,
				KEY_IMAGEURL, KEY_LASTUPDATE, KEY_FROM_READ_LATER,
				KEY_REPLACE, KEY_MODIFIED, KEY_URL, KEY_IMAGES }, null,
				null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				ni = new NoteItem();
				ni.setTitle(cursor.getString(1));
				ni.setId(cursor.getString(2));
				ni.setVersionID(cursor.getInt(3));
				ni.setDescription(cursor.getString(4));
				ni.setIcon(cursor.getString(5));
				ni.setLast_updated_time(cursor.getString(6));
				ni.setIsReadLater(cursor.getInt(7));
				ni.setIsReplace(cursor.getString(8));
				ni.setIsModified(cursor.getInt(9));
				ni.setUrl(cursor.getString(10));
				ni.setWebImages(cursor.getString(11));
				allNotes.add(ni);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex);
			allNotes = null;
		} finally {
			closeCursor(cursor);
		}
		if (allNotes != null)
			if (allNotes.size() > 1)
				allNotes = sortNoteList(allNotes);
		return allNotes;
	}

	/**
	 * Every created note starts with isReplace "false" and dirty 0, whatever the NoteItem holds;
	 * returns the row id or -1.
	 */
	public long createNote(SQLiteDatabase db, NoteItem ni)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, ni.getTitle());
		initialValues.put(KEY_CRAMID, ni.getId());
		initialValues.put(KEY_DESC, ni.getDescription());
		initialValues.put(KEY_IMAGEURL, ni.getIcon());
		initialValues.put(KEY_HTML, ni.getHtml());
		initialValues.put(KEY_FROM_READ_LATER, ni.getIsReadLater());
		initialValues.put(KEY_LASTUPDATE, ni.getLast_updated_time());
		initialValues.put(KEY_VERSION_ID, ni.getVersionID());
		initialValues.put(KEY_MODIFIED, ni.getIsModified());
		initialValues.put(KEY_REPLACE, "false");
		initialValues.put(KEY_DIRTY, 0);
		initialValues.put(KEY_URL, ni.getUrl());
		initialValues.put(KEY_IMAGES, ni.getWebImages());

		return db.insert(DATABASE_TABLE_NOTE, null, initialValues);
	}

	public boolean deleteNoteById(SQLiteDatabase db, String id)
	{
		return db.delete(DATABASE_TABLE_NOTE, KEY_CRAMID + "=?",
				new String[] { String.valueOf(id) }) > 0;
	}

	/**
	 * Changes only the html column; returns false when no note has this id.
	 */
	public boolean updateNoteHtml(SQLiteDatabase db, String id, String html)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_HTML, html);
		return db.update(DATABASE_TABLE_NOTE, initialValues, KEY_CRAMID + "=?",
				new String[] { id }) > 0;
	}

	/**
	 * Description and last update time are overwritten only when non-null, so a partial NoteItem
	 * keeps the stored values. The modified column is not written and keeps its value. Dirty is
	 * reset to 0, which keeps the note through a pending sweep.
	 */
	public boolean updateNote(SQLiteDatabase db, NoteItem ni)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, ni.getTitle());
		initialValues.put(KEY_CRAMID, ni.getId());
		if (ni.getDescription() != null) {
			initialValues.put(KEY_DESC, ni.getDescription());
		}
		initialValues.put(KEY_IMAGEURL, ni.getIcon());
		initialValues.put(KEY_FROM_READ_LATER, ni.getIsReadLater());
		if (ni.getLast_updated_time() != null) {
			initialValues.put(KEY_LASTUPDATE, ni.getLast_updated_time());
		}
		initialValues.put(KEY_VERSION_ID, ni.getVersionID());
		initialValues.put(KEY_HTML, ni.getHtml());
		initialValues.put(KEY_REPLACE, "false");
		initialValues.put(KEY_DIRTY, 0);
		initialValues.put(KEY_URL, ni.getUrl());
		initialValues.put(KEY_IMAGES, ni.getWebImages());

		return db.update(DATABASE_TABLE_NOTE, initialValues, KEY_CRAMID + "=?",
				new String[] { ni.getId() }) > 0;
	}

	/**
	 * Returns null when the note is missing or when reading throws.
	 */
	public WebContent getNoteContentById(SQLiteDatabase db, String cramID)
	{
		WebContent wn = new WebContent();
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE_NOTE, new String[] { KEY_HTML,
					KEY_TITLE, KEY_URL, KEY_IMAGES }, KEY_CRAMID + "=?",
					new String[] { String.valueOf(cramID) }, null, null, null);

			if (cursor == null)
				return null;
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}

			wn.setHTML(cursor.getString(0));
			wn.setTitle(cursor.getString(1));
			wn.setUrl(cursor.getString(2));
			wn.setImages(cursor.getString(3));
		} catch (Exception ex) {
			ex.printStackTrace();
			wn = null;
		} finally {
			closeCursor(cursor);
		}
		return wn;
	}

	/**
	 * Unlike getAllNotes, this also reads the html column and returns notes unsorted; a read error
	 * still returns the notes read so far.
	 */
	public ArrayList<NoteItem> getModifiedNotes(SQLiteDatabase db)
	{
		ArrayList<NoteItem> modifiedNotes = new ArrayList<NoteItem>();
		NoteItem ni;
		Cursor cursor = db.query(DATABASE_TABLE_NOTE, new String[] { KEY_ROWID,
				KEY_TITLE, KEY_CRAMID, KEY_VERSION_ID, KEY_DESC,
				KEY_IMAGEURL, KEY_LASTUPDATE, KEY_FROM_READ_LATER,
				KEY_REPLACE, KEY_HTML, KEY_MODIFIED, KEY_URL, KEY_IMAGES },
				KEY_MODIFIED + "=1", null, null, null, null);
		if (cursor == null)
			return null;
		try {
			while (cursor.moveToNext()) {
				ni = new NoteItem();
				ni.setTitle(cursor.getString(1));
				ni.setId(cursor.getString(2));
				ni.setVersionID(cursor.getInt(3));
				ni.setDescription(cursor.getString(4));
				ni.setIcon(cursor.getString(5));
				ni.setLast_updated_time(cursor.getString(6));
				ni.setIsReadLater(cursor.getInt(7));
				ni.setIsReplace(cursor.getString(8));
				ni.setHtml(cursor.getString(9));
				ni.setIsModified(cursor.getInt(10));
				ni.setUrl(cursor.getString(11));
				ni.setWebImages(cursor.getString(12));
				modifiedNotes.add(ni);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex);
		} finally {
			closeCursor(cursor);
		}
		return modifiedNotes;
	}

	/**
	 * Returns 0 both when the note is missing and when its stored version is 0.
	 */
	public int getNoteVersionIDById(SQLiteDatabase db, String cramID)
	{
		int version = 0;
		Cursor cursor = db.query(DATABASE_TABLE_NOTE,
				new String[] { KEY_VERSION_ID }, KEY_CRAMID + "=?",
				new String[] { String.valueOf(cramID) }, null, null, null);
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				return 0;
			}
			version = cursor.getInt(0);
			closeCursor(cursor);
		}
		return version;
	}

	// sorts notes by last update time, newest first
	public ArrayList<NoteItem> sortNoteList(ArrayList<NoteItem> list)
	{
		// Parsing with a ParsePosition returns null instead of throwing on text that does not
		// match, and ignores anything after the minutes, such as seconds.
		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		Comparator<NoteItem> comparator = new Comparator<NoteItem>()
		{
	

			@Override
			public int compare(NoteItem object1, NoteItem object2)
			{
				// a note whose time does not parse sorts after every note whose time does
				Date dateA = df.parse(String.valueOf(object1.getLast_updated_time()), new ParsePosition(0));
				Date dateB = df.parse(String.valueOf(object2.getLast_updated_time()), new ParsePosition(0));
				// Boolean.compare(true, false) is 1, so an unparsable time sorts after a parsable
				// one; two unparsable times compare equal. A null time becomes the text "null",
				// which never parses.
				if (dateA == null || dateB == null)
					return Boolean.compare(dateA == null, dateB == null);
				try {
					// Reversed order: an earlier A returns 1 and goes after B. Example: A at 10:00
					// and B at 11:00 gives 1, so B comes first.
					if (dateA.before(dateB))
						return 1;
					else if (dateA.after(dateB))
						return -1;
					else
						return 0;
				} catch (Exception e) {
					// do nothing
				}
				return 0;
			}

		};
		// Sorts the given list in place and returns that same list; equal times keep their input
		// order because the sort is stable.
		Collections.sort(list, comparator);

		return list;
	}

	/**
	 * Upserts by CCID in a transaction; the three alternate columns are always reset to empty
	 * text. Returns the row id or -1.
	 */
	public long insertChannelAd(SQLiteDatabase db, ChannelAdvertisement ca)
	{
		db.beginTransaction();
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_CCID, ca.getCcid());
			initialValues.put(KEY_ADMOB_ID, ca.getAdMobId());
			initialValues.put(KEY_ADSENSE_URL, ca.getAdSenseUrl());
			initialValues.put(KEY_AD_ALT_1, "");
			initialValues.put(KEY_AD_ALT_2, "");
			initialValues.put(KEY_AD_ALT_3, "");
			long res = db.insertWithOnConflict(DATABASE_TABLE_CHANNEL_AD, null,
					initialValues, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
			return res;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reads the two ad fields only; the alternate columns are fetched but not copied, and the CCID
	 * comes from the argument. Returns null when none is stored.
	 */
	public ChannelAdvertisement getChannelAdByCcid(SQLiteDatabase db,
			String ccid)
	{
		Cursor c = db.query(DATABASE_TABLE_CHANNEL_AD, new String[] { KEY_CCID,
				KEY_ADMOB_ID, KEY_ADSENSE_URL, KEY_AD_ALT_1, KEY_AD_ALT_2,
				KEY_AD_ALT_3 }, KEY_CCID + "=?",
				new String[] { String.valueOf(ccid) }, null, null, null);
		if (c != null) {
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			ChannelAdvertisement ca = new ChannelAdvertisement();
			ca.setCcid(ccid);
			ca.setAdMobId(c.getString(1));
			ca.setAdSenseUrl(c.getString(2));
			closeCursor(c);
			return ca;
		} else {
			return null;
		}
	}

	/**
	 * Accepts null or already-closed cursors, so finally blocks can call it after early returns
	 * that closed the cursor.
	 */
	private void closeCursor(Cursor c)
	{
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}

	/**
	 * Collects channel images in channel order first, then RSS item images in channel order,
	 * skipping null, empty and literal "null" values. A read error in either query is printed and
	 * the other query still runs.
	 */
	public ArrayList<String> getFirstImageList(SQLiteDatabase db)
	{
		ArrayList<String> imgList = new ArrayList<String>();
		Cursor c1 = db.query(DATABASE_TABLE_CHANNEL,
				new String[] { KEY_IMAGEURL }, null, null, null, null,
				KEY_CHANNEL_ORDER);
		try {
			while (c1.moveToNext()) {
				String link = c1.getString(0);
				if (link != null && !link.equals("") && !link.equals("null"))
					imgList.add(link);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCursor(c1);
		}

		c1 = db.query(DATABASE_TABLE_RSS, new String[] { KEY_IMAGEURL }, null, null,
				null, null, KEY_CHANNEL_ORDER);
		try {
			while (c1.moveToNext()) {
				String link = c1.getString(0);
				if (link != null && !link.equals("") && !link.equals("null"))
					imgList.add(link);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCursor(c1);
		}
		return imgList;
	}
}
