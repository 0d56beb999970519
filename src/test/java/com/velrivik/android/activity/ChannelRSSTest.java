/*
 * Opens ChannelRSS in two ways and checks its behaviour. For a subscribed feed it shows the stored
 * items and the banner, and a pull refreshes the items from the server back into the database. For
 * a catalogue channel opened from AddChannelItemList it shows a preview with no cramID, where
 * tapping an item offers to add the channel. items and title skip the list's header and footer,
 * and pull drives the refresh gesture with touch events.
 */
package com.velrivik.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.velrivik.android.AppHost;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.MiniWebDatabaseHelper;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.RSSItem;

/** ChannelRSS: a subscribed feed's items, pull to refresh, the ad stand-in; preview and add. */
@RunWith(RobolectricTestRunner.class)
public class ChannelRSSTest {

	@Rule
	public final TestRule app = AppHost.rule();

	@Test
	public void listsTheFeedAndRefreshesItFromTheServer() {
		ChannelHome home = AppHost.home();
		Subscribed.addRSS(Subscribed.NEWS_FEED);
		final ChannelRSS rss = (ChannelRSS) Subscribed.open(home, Subscribed.NEWS);
		final ListView list = (ListView) rss.findViewById(R.id.channel_rss_list);
		// Waits for both the three items and the loading bar to hide, so the list and banner are
		// complete.
		AppHost.waitFor("the feed's items", () -> items(list) == 3
				&& rss.loadingProgressBar.getVisibility() == View.GONE);
		assertEquals("City opens new riverside library", title(list, 0));
		assertEquals("Harbour festival draws record crowds", title(list, 2));
		assertNotNull("the banner's AdView", banner(rss)); // catalogue channel c101 carries an ad id

		// The stored copy falls behind the server: one item, an older content time.
		MiniWebDatabaseHelper db = MiniWebApplication.MyDBHelper;
		ChannelItem stored = db.getChannelById(MiniWebApplication.MyDB, rss.cramID);
		// Only the database copy is changed, so the server's newer content gives the refresh
		// something to restore.
		stored.setContentUpdateTime("2012-01-01 00:00:00");
		db.updateChannel(MiniWebApplication.MyDB, stored);
		db.updateRSSByChannel(MiniWebApplication.MyDB, rss.cramID, 0, new ArrayList<RSSItem>(rss.rssItems.subList(0, 1)));

		pull(list);
		TextView label = (TextView) list.findViewById(R.id.pull_to_refresh_text);
		// The drag went past the header's threshold, so the header now shows its refreshing label.
		assertEquals(rss.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
		AppHost.waitFor("the refresh", () -> rss.findViewById(R.id.pull_to_refresh_progress).getVisibility() == View.GONE);
		// After the refresh all three items are stored again, and the channel is saved without the
		// dirty mark.
		assertEquals(3, db.getRSSByChannel(MiniWebApplication.MyDB, rss.cramID).size());
		assertFalse("stored clean", db.getChannelById(MiniWebApplication.MyDB, rss.cramID).isDirty());
		assertEquals(rss.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
		assertTrue(((TextView) list.findViewById(R.id.pull_to_refresh_updated_at)).getText().toString()
				.startsWith(rss.getString(R.string.last_update)));
	}

	@Test
	public void previewsACatalogueChannelThenAddsIt() {
		AppHost.home();
		// Searches the catalogue by the News tag, as a category screen would.
		AddChannelItemList catalogue = AppHost.launch(AddChannelItemList.class, new Intent()
				.putExtra("searchType", "tag").putExtra("searchValue", "News").putExtra("title", "News"));
		final ListView channels = (ListView) catalogue.findViewById(R.id.add_channel_list);
		AppHost.waitFor("the catalogue", () -> channels.getVisibility() == View.VISIBLE && channels.getAdapter().getCount() > 2);
		channels.performItemClick(channels.getAdapter().getView(1, null, channels), 1, 1); // Localhost Daily: News
		final ChannelRSS preview = (ChannelRSS) AppHost.follow(catalogue);
		// A preview has no cramID because the channel is not subscribed, so add is offered and
		// share is hidden.
		assertNull(preview.cramID);
		final ListView list = (ListView) preview.findViewById(R.id.channel_rss_list);
		AppHost.waitFor("the preview", () -> items(list) == 3);
		assertEquals("City opens new riverside library", title(list, 0));
		assertEquals(View.VISIBLE, preview.findViewById(R.id.button_add_channel).getVisibility());
		assertEquals(View.GONE, preview.findViewById(R.id.channel_share).getVisibility());

		pull(list);
		AppHost.waitFor("the preview's refresh", () -> list.findViewById(R.id.pull_to_refresh_progress).getVisibility() == View.GONE);

		// Tapping an item in a preview asks to add the channel instead of opening the item.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(preview.getString(R.string.preview_to_add), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "add"
		AppHost.waitFor("the add", () -> preview.getString(R.string.add_success).equals(ShadowToast.getTextOfLatestToast()));
		// A successful add sets RESULT_OK for the activity that opened the preview.
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		assertTrue(subscribed("c101"));
		// A second tap now shows the already-added message, without offering to add again.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(preview.getString(R.string.preview_already_added),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static boolean subscribed(String ccid) {
		// Asks the server directly for the account's channel list and looks for the catalogue id.
		for (ChannelItem c : (ArrayList<ChannelItem>) CommManager.getInstance().retrieveChannelList().getResponse())
			if (c.getCCID().equals(ccid))
				return true;
		return false;
	}

	/** Rows the list shows, without the refresh header and the spacer footer. */
	static int items(ListView list) {
		// For example, five adapter rows with one header and one footer give 3 items.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Title of the item at index (the refresh header comes first). */
	static String title(ListView list, int index) {
		int position = index + list.getHeaderViewsCount();
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
	}

	private static AdView banner(ChannelRSS rss) {
		// Looks only at the container's direct children, and returns null when no AdView was
		// added.
		ViewGroup container = (ViewGroup) rss.findViewById(R.id.container);
		for (int i = 0; i < container.getChildCount(); i++)
			if (container.getChildAt(i) instanceof AdView)
				return (AdView) container.getChildAt(i);
		return null;
	}

	/** Drags the list down from its top by most of the screen and lets go. */
	static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Moves from y 30 to 450 in 20-pixel steps, 22 moves in all, with the event time growing
		// with y so the motion reads as one continuous drag.
		for (int y = 30; y <= 450; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 450, 0));
	}
}
