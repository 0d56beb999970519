/*
 * Calls the database helper, the preference accessors, the Parcelable types and two CommManager
 * requests directly, without opening any screen. The channel and item helpers build rows holding
 * only the fields these checks read. Several database checks follow a two-step pattern: an update
 * or a mark first stages a change as dirty, then a clean or remove step applies it or sweeps it
 * away. The last two tests start the server first, because they send real requests.
 */
package com.velrivik.android.data;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Parcel;
import android.preference.PreferenceManager;

import com.velrivik.android.AppHost;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.data.type.Article;
import com.velrivik.android.data.type.ChannelDescriptionItem;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.MashupType;
import com.velrivik.android.data.type.NoteItem;
import com.velrivik.android.data.type.RSSItem;
import com.velrivik.android.data.type.ResponseData;

/** The data layer's rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	private static ChannelItem channel(String id, String desc, String updated, boolean active) {
		ChannelItem ci = new ChannelItem();
		ci.setId(id);
		ci.setTitle("Channel " + id);
		ci.setDescription(desc);
		ci.setSubtitle1(desc + " 1");
		ci.setContentUpdateTime(updated);
		ci.setMashType(MashupType.RSS);
		ci.setActive(active);
		ci.setCCID("c" + id);
		return ci;
	}

	private static RSSItem item(String title) {
		RSSItem ri = new RSSItem();
		ri.setTitle(title);
		// The link and the item id are both derived from the title, so each title gives one
		// distinct article.
		ri.setLink("http://localhost/pages/" + title + ".html");
		ri.setItemId(title);
		return ri;
	}

	@Test
	public void serverListStagesNewContentUntilTheChannelIsMarkedClean() {
		MiniWebDatabaseHelper h = MiniWebApplication.MyDBHelper;
		ArrayList<ChannelItem> first = new ArrayList<ChannelItem>();
		first.add(channel("11", "old", "2026-01-01 10:00:00", true));
		first.add(channel("12", "gone", "2026-01-01 10:00:00", true));
		// The first list is compared with no stored channels, so both channels are inserted.
		h.updateChannelList(MiniWebApplication.MyDB, first, new ArrayList<ChannelItem>());
		// Channel 11 is cleaned so that the next list shows up as new content against a clean row.
		// Channel 12 gets one article, so its removal can be seen to take its articles too.
		h.markChannelClean(MiniWebApplication.MyDB, "11");
		h.updateRSSByChannel(MiniWebApplication.MyDB, "12", 1, new ArrayList<RSSItem>(java.util.Arrays.asList(item("a"))));

		ArrayList<ChannelItem> second = new ArrayList<ChannelItem>();
		second.add(channel("11", "new", "2026-01-02 10:00:00", true));
		// The second list holds only 11, with a new description and a later update time, and it is
		// compared with what is stored. 11 is staged as dirty, and 12, missing from the list, is
		// deleted together with its articles.
		h.updateChannelList(MiniWebApplication.MyDB, second, h.getAllChannels(MiniWebApplication.MyDB));

		ChannelItem staged = h.getChannelById(MiniWebApplication.MyDB, "11");
		assertTrue(staged.isDirty());
		assertEquals("old", staged.getDescription());
		// While dirty, the new description waits beside the old one, and the current field still
		// gives the old text.
		assertEquals("new", staged.getDescriptionNew());
		assertNull(h.getChannelById(MiniWebApplication.MyDB, "12"));
		assertTrue(h.getRSSByChannel(MiniWebApplication.MyDB, "12").isEmpty());
		assertEquals(1, h.getChannelsToBeUpdate(MiniWebApplication.MyDB).size());

		// Cleaning promotes the staged fields. The new description becomes current, the staged one
		// empties to "" rather than null, and the newer update time replaces the old one.
		h.markChannelClean(MiniWebApplication.MyDB, "11");
		ChannelItem clean = h.getChannelById(MiniWebApplication.MyDB, "11");
		assertFalse(clean.isDirty());
		assertEquals("new", clean.getDescription());
		assertEquals("", clean.getDescriptionNew());
		assertEquals("2026-01-02 10:00:00", clean.getContentUpdateTime());
		assertTrue(h.getChannelsToBeUpdate(MiniWebApplication.MyDB).isEmpty());
	}

	@Test
	public void notesAreSweptByTheirDirtyMark() {
		MiniWebDatabaseHelper h = MiniWebApplication.MyDBHelper;
		for (String id : new String[] { "21", "22" }) {
			NoteItem ni = new NoteItem();
			ni.setId(id);
			ni.setTitle("Note " + id);
			ni.setHtml("<p>" + id + "</p>");
			// The day comes from the id's second digit, so note 21 is a day older than note 22.
			ni.setLast_updated_time("2026-01-0" + id.charAt(1) + " 10:00:00");
			h.createNote(MiniWebApplication.MyDB, ni);
		}
		// The sweep needs this order: mark all notes dirty, clean those still wanted, then remove
		// the rest. Removing before cleaning would drop note 22 too.
		h.markDirtyNoteTable(MiniWebApplication.MyDB);
		h.markCleanNote(MiniWebApplication.MyDB, "22");
		h.removeDirtyNotes(MiniWebApplication.MyDB);

		ArrayList<NoteItem> left = h.getAllNotes(MiniWebApplication.MyDB);
		assertEquals(1, left.size());
		assertEquals("22", left.get(0).getId());
		assertEquals("<p>22</p>", h.getNoteContentById(MiniWebApplication.MyDB, "22").getHTML());
	}

	@Test
	public void settingsAreReadUnderTheKeysOtherCodeUses() {
		MiniWebApplication.setUserName("reader@example.com");
		// setUserName writes under cur_user_name in the default preferences, the key the assert
		// reads.
		assertEquals("reader@example.com", PreferenceManager
				.getDefaultSharedPreferences(MiniWebApplication.getAppContext())
				.getString("cur_user_name", null));
		PreferenceManager.getDefaultSharedPreferences(MiniWebApplication.getAppContext())
				.edit().putBoolean("offline_mode", true).commit();
		assertTrue(MiniWebApplication.isOfflineMode());

		// a Google Reader log-out stores two empty strings; readers test for null
		MiniWebApplication.setGoogleReaderAccount(new String[] { "sid", "auth" });
		assertEquals("auth", MiniWebApplication.getGoogleReaderAccount()[1]);
		MiniWebApplication.setGoogleReaderAccount(new String[] { "", "" });
		assertNull(MiniWebApplication.getGoogleReaderAccount());
	}

	@Test
	public void parcelsKeepTheNullsThatMeanPreviewAndRssArticle() {
		// A preview channel has an id of null and only a CCID, and the parcel must bring back that
		// null, not an empty string.
		ChannelItem preview = channel(null, "d", "2026-01-01 10:00:00", true);
		preview.setCCID("77");
		Parcel p = Parcel.obtain();
		preview.writeToParcel(p, 0);
		p.setDataPosition(0);
		ChannelItem back = ChannelItem.CREATOR.createFromParcel(p);
		assertNull(back.getId());
		assertEquals("77", back.getCCID());
		assertEquals(MashupType.RSS, back.getMashType());

		Article a = new Article();
		a.setTitle("t");
		a.setArticleID("5");
		Parcel q = Parcel.obtain();
		a.writeToParcel(q, 0);
		q.setDataPosition(0);
		// An article with no CRAM id reads back as null, while an unset link reads back as "". So
		// the two fields come back differently after a parcel.
		Article b = Article.CREATOR.createFromParcel(q);
		assertNull(b.getCramID());
		assertEquals("5", b.getArticleID());
		assertEquals("", b.getLink());
	}

	@Test
	public void aListUpdateKeepsEachChannelsLastRefreshTime() {
		MiniWebDatabaseHelper h = MiniWebApplication.MyDBHelper;
		ChannelItem old = channel("31", "d", "2026-01-01 10:00:00", true);
		// Only the stored copy carries a last refresh time, since the server's copy has none. The
		// list update must keep the stored one.
		old.setLastUpdateTime("2026-01-01 10:05");
		ArrayList<ChannelItem> fromServer = new ArrayList<ChannelItem>();
		fromServer.add(channel("31", "d", "2026-01-01 10:00:00", true));
		h.updateChannelList(MiniWebApplication.MyDB, fromServer, new ArrayList<ChannelItem>(java.util.Arrays.asList(old)));
		assertEquals("2026-01-01 10:05", h.getChannelLastUpdateTime(MiniWebApplication.MyDB, "31"));
	}

	@Test
	public void aCatalogueChannelKeepsItsFieldsThroughAParcel() {
		ChannelDescriptionItem item = new ChannelDescriptionItem();
		item.setId("c101");
		item.setTitle("Localhost Daily: News");
		item.setImage("rss_icon");
		// Covers an int flag, a boolean and the category name, so each field type must survive the
		// write and read order.
		item.setAdded(1);
		item.setProcessing(true);
		item.setCategoryeEnglishName("News");
		Parcel p = Parcel.obtain();
		item.writeToParcel(p, 0);
		p.setDataPosition(0);
		ChannelDescriptionItem back = (ChannelDescriptionItem) ChannelDescriptionItem.CREATOR.createFromParcel(p);
		assertEquals("c101", back.getId());
		assertEquals("Localhost Daily: News", back.getTitle());
		assertEquals("rss_icon", back.getImage());
		assertEquals(1, back.getAdded());
		assertTrue(back.isProcessing());
		assertEquals("News", back.getCategoryeEnglishName());
	}

	@Test
	public void aPasswordWithSpacesAndAmpersandsSignsUpAndInAsTyped() {
		AppHost.startServer();
		CommManager cm = CommManager.getInstance();
		// The password holds a space and an ampersand, and sign-up and login must both succeed
		// with it exactly as typed. A login with only its first part must fail, so the whole
		// password was stored.
		assertTrue(cm.registerS("two.words@example.com", "open sesame & more", false).isSuccess());
		assertTrue(cm.loginS("two.words@example.com", "open sesame & more").isSuccess());
		assertFalse(cm.loginS("two.words@example.com", "open sesame").isSuccess());
	}

	@Test
	public void aBookmarkLabelWithASpaceIsSentNotThrown() {
		AppHost.startServer();
		// the replacement server keeps no bookmarks, so the answer is a failure, but an answer
		ResponseData result = CommManager.getInstance().addBookmark("Read later", "http://localhost/pages/article1.html", 0);
		assertFalse(result.isSuccess());
	}
}
