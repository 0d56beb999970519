/*
 * JUnit tests of the channel catalogue, each opened freshly from the home by openCatalogue and
 * ending with AppHost's rule. The category and search helpers get to screens through
 * AppHost.follow, and the rows are read through titles. Subscriptions are checked on the row
 * items' state or by going back home and reloading. The stub server's data decides every expected
 * title and count. scan puts a device scanner on the package manager, lets the QR button start it
 * for a result and then sends that result back.
 */
package com.velrivik.android.activity;

import static com.velrivik.android.AppHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velrivik.android.AppHost;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.data.type.CategoryItem;
import com.velrivik.android.data.type.ChannelDescriptionItem;

import stubserver.StubServer;

/** The channel catalogue, opened from the home's add button: categories, search, subscribing, QR codes. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	@Rule
	public final TestRule app = AppHost.rule();
	private ChannelHome home;
	private AddChannelCategory catalogue;

	/**
	 * Runs before each test. The catalogue counts as loaded once its category list has more than
	 * one row.
	 */
	@Before
	public void openCatalogue() {
		home = AppHost.home();
		home.findViewById(R.id.channel_home_button_add).performClick();
		catalogue = (AddChannelCategory) AppHost.follow(home);
		ListView categories = (ListView) catalogue.findViewById(R.id.add_category_list);
		AppHost.waitFor("the categories", () -> categories.getCount() > 1);
	}

	@Test
	public void categoryListsItsChannelsAndLoadsTheNextPage() {
		// 37 catalogue channels; "You might like" lists those the user has not added, 25 a page
		StubServer.addCatalogueChannels("News", 30);
		AddChannelItemList category = (AddChannelItemList) openCategory("You might like");
		ListView list = (ListView) category.findViewById(R.id.add_channel_list);
		AppHost.waitFor("the first page", () -> list.getVisibility() == View.VISIBLE);
		assertEquals(25, titles(list).size());

		View loadMore = category.findViewById(R.id.load_more_button);
		// The last position is the footer row, so this click acts as a tap on "load more".
		list.performItemClick(loadMore, list.getCount() - 1, 0);
		// The next page has arrived once the footer has been removed (nothing more to load) or the
		// load-more button shows again.
		AppHost.waitFor("the next page", () -> list.getFooterViewsCount() == 0 || loadMore.getVisibility() == View.VISIBLE);
		List<String> titles = titles(list);
		assertEquals(37, titles.size());
		// The last of the 37 rows (index 36) is the 30th added channel, so the second page was
		// appended after the first.
		assertEquals("News 30", titles.get(36));
	}

	/** A category of 27: the catalogue's background sync caches its first page, and "load more" adds the other two. */
	@Test
	public void cachedCategoryLoadsTheRestOnce() {
		StubServer.addCatalogueChannels("Sports", 26);
		// Runs the sync that fills the local cache of the catalogue's channels, so the category
		// below can open from the cache.
		catalogue.syncCategoryChannelItems(); // as after the catalogue's daily refresh
		AppHost.waitFor("the cache", () -> MiniWebApplication.ServerChannelDBHelper
				.getChannelItemByCategory(MiniWebApplication.ServerChannelDB, "Sports").size() >= 25);
		AddChannelItemList category = (AddChannelItemList) openCategory("Sports");
		ListView list = (ListView) category.findViewById(R.id.add_channel_list);
		// Read without a wait, since the first page of 25 comes from the cache.
		assertEquals(25, titles(list).size());

		View loadMore = category.findViewById(R.id.load_more_button);
		list.performItemClick(loadMore, list.getCount() - 1, 0);
		AppHost.waitFor("the next page", () -> list.getFooterViewsCount() == 0 || loadMore.getVisibility() == View.VISIBLE);
		assertEquals(27, titles(list).size());
		// The set has as many titles as the list, so the two rows that "load more" adds are not
		// repeats of cached ones.
		assertEquals(27, new HashSet<String>(titles(list)).size());
	}

	@Test
	public void searchListsResultsInEachTab() {
		SearchChannelResult search = (SearchChannelResult) search("news");
		ListView miniweb = (ListView) search.findViewById(R.id.from_miniweb_list);
		assertEquals(List.of("Localhost Daily: News", "Riverside library (clip)"), loaded(search, miniweb));

		search.findViewById(R.id.from_twitter_button).performClick();
		ListView twitter = (ListView) search.findViewById(R.id.from_twitter_list);
		assertEquals(List.of("news"), loaded(search, twitter));
		// a keyword is a new channel: subscribing asks the server for it (addTwitter)
		ChannelDescriptionItem keyword = (ChannelDescriptionItem) twitter.getItemAtPosition(1);
		// Builds a row view for that position and taps its add icon; the click works on the shared
		// item, not on the view.
		twitter.getAdapter().getView(1, null, twitter).findViewById(R.id.channel_add_icon).performClick();
		// Done only when the item is marked added and its request is no longer in flight.
		AppHost.waitFor("the keyword channel", () -> keyword.getAdded() == 1 && !keyword.isProcessing());

		search.findViewById(R.id.from_google_button).performClick();
		ListView google = (ListView) search.findViewById(R.id.from_google_list);
		assertEquals(List.of("Localhost Daily: News"), loaded(search, google));
	}

	@Test
	public void anEmptyTabShowsNoResultAtOnce() {
		SearchChannelResult search = (SearchChannelResult) search("zzz");
		View none = search.findViewById(R.id.no_search_result);
		loaded(search, (ListView) search.findViewById(R.id.from_miniweb_list));
		// The no-result view shows once the first tab has loaded with nothing.
		assertEquals(View.VISIBLE, none.getVisibility());
		search.findViewById(R.id.from_google_button).performClick();
		loaded(search, (ListView) search.findViewById(R.id.from_google_list));
		// Another tab with no results shows it as well.
		assertEquals(View.VISIBLE, none.getVisibility());
	}

	@Test
	public void aSearchWithoutConnectionEndsItsSpinner() {
		ConnectivityManager cm = (ConnectivityManager) catalogue.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the activity sees no connection, so the search has to report this
		// with a toast instead of sending a request.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity search = search("news");
		AppHost.waitFor("the message", () -> search.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
		// The spinner must still be hidden, even though no request was sent.
		assertEquals(View.GONE, search.findViewById(R.id.loading_progressBar).getVisibility());
	}

	/** A row reused for another result shows that result's icon: the bundled RSS icon or a site's favicon. */
	@Test
	public void aReusedRowShowsItsOwnIcon() {
		SearchChannelResult search = (SearchChannelResult) search("news");
		ListView miniweb = (ListView) search.findViewById(R.id.from_miniweb_list);
		loaded(search, miniweb); // "Localhost Daily: News" (RSS icon), then the clip (favicon)
		// Uses the wrapped adapter, so position 0 is the first result and not the header.
		ListAdapter rows = ((HeaderViewListAdapter) miniweb.getAdapter()).getWrappedAdapter();
		View row = rows.getView(1, null, miniweb);
		ImageView icon = (ImageView) row.findViewById(R.id.channel_image);
		AppHost.waitFor("the favicon", () -> icon.getDrawable() != null);
		// Reusing the same row view for the other result must clear the favicon and set the
		// bundled background instead.
		rows.getView(0, row, miniweb);
		assertNull(icon.getDrawable());
		assertNotNull(icon.getBackground());
		// And back again: the background is cleared and the favicon comes back.
		rows.getView(1, row, miniweb);
		assertNull(icon.getBackground());
		assertNotNull(icon.getDrawable());
	}

	@Test
	public void subscribingAddsTheChannelToTheHome() {
		AddChannelItemList category = (AddChannelItemList) openCategory("Technology");
		ListView list = (ListView) category.findViewById(R.id.add_channel_list);
		AppHost.waitFor("the channels", () -> list.getVisibility() == View.VISIBLE && titles(list).size() == 2);
		// titles counts from the first channel, but list positions count the header as 0, so the
		// title at index 0 is at row 1.
		int row = 1 + titles(list).indexOf("Localhost Daily: Tech");
		ChannelDescriptionItem tech = (ChannelDescriptionItem) list.getItemAtPosition(row);
		list.getAdapter().getView(row, null, list).findViewById(R.id.channel_add_icon).performClick();
		AppHost.waitFor("the add", () -> tech.getAdded() == 1 && !tech.isProcessing());

		category.findViewById(R.id.add_channel_back).performClick();
		assertEquals(List.of("Localhost Daily: Tech"), backHome());
	}

	@Test
	public void scannedCodeAddsTheChannel() {
		// A clip code carries the channel id and an encoded page address after the scheme.
		scan("miniweb://clip/c104/" + Uri.encode("http://localhost/pages/article1.html"));
		AppHost.waitFor("the add", () -> catalogue.getString(R.string.add_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("Riverside library (clip)"), backHome());
	}

	@Test
	public void turningTheScreenDuringAScannedAddStillReportsIt() {
		scan("miniweb://clip/c104/" + Uri.encode("http://localhost/pages/article1.html"));
		// The progress dialog that the scanned add shows, kept so it can be checked after the
		// screen is recreated.
		Dialog wait = ShadowDialog.getLatestDialog();
		catalogue.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// The recreated catalogue must not leave the old screen's dialog showing.
		assertFalse("the turned screen's dialog is gone", wait.isShowing());
		AppHost.waitFor("the add", () -> catalogue.getString(R.string.add_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void blankSearchAndInvalidCodesAreRefused() {
		EditText keys = (EditText) catalogue.findViewById(R.id.add_channel_search_keys);
		// Only spaces count as empty: nothing is searched and no screen is started.
		keys.setText("   ");
		keys.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(catalogue.getString(R.string.input_keyword), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(catalogue).peekNextStartedActivity());

		// An address that is not a code of the app's own scheme is refused with a toast.
		scan("http://localhost/feeds/news.xml");
		assertEquals(catalogue.getString(R.string.not_valid_qr_code), ShadowToast.getTextOfLatestToast());
	}

	private Activity openCategory(String name) {
		ListView categories = (ListView) catalogue.findViewById(R.id.add_category_list);
		// Starts at 1, so the category list's position 0 is never compared.
		for (int i = 1; i < categories.getCount(); i++) {
			if (((CategoryItem) categories.getItemAtPosition(i)).getEnglishName().equals(name)) {
				// Clicks with a newly built row view of that position, as a tap on the row would.
				categories.performItemClick(categories.getAdapter().getView(i, null, categories), i, i);
				return AppHost.follow(catalogue);
			}
		}
		throw new AssertionError("no category " + name);
	}

	private Activity search(String keyword) {
		EditText keys = (EditText) catalogue.findViewById(R.id.add_channel_search_keys);
		keys.setText(keyword);
		// The keyboard's search action starts the search, so no button is needed.
		keys.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return AppHost.follow(catalogue);
	}

	/** The device's scanner app answers the scan that the QR button asks for, as IntentIntegrator reads it. */
	private void scan(String contents) {
		// The scanner app is registered under its component and SCAN action with the default
		// category, so the package manager resolves the QR button's intent to it.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ShadowPackageManager apps = shadowOf(catalogue.getPackageManager());
		apps.addActivityIfNotPresent(scanner);
		apps.addIntentFilterForActivity(scanner, filter);
		catalogue.findViewById(R.id.add_channel_qr).performClick();
		// The QR button starts the scanner for a result; the request taken here carries the
		// request code that the answer has to match.
		IntentForResult request = shadowOf(catalogue).getNextStartedActivityForResult();
		// Answers with RESULT_OK and the two extras the scan result is read from: the scanned text
		// and its format.
		shadowOf(catalogue).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
	}

	/** Closes the catalogue and returns the titles of the home's list as reloaded from the server. */
	private List<String> backHome() {
		// The back button finishes the catalogue, and returnResult then hands that result to the
		// home, which reloads.
		catalogue.findViewById(R.id.add_channel_category_button_back).performClick();
		AppHost.returnResult(home, catalogue);
		return titles(AppHost.loaded(home).channels);
	}

	/**
	 * One tab has loaded when the shared progress bar is gone; the titles are then read from that
	 * tab's list.
	 */
	private static List<String> loaded(Activity search, ListView tab) {
		View progress = search.findViewById(R.id.loading_progressBar);
		AppHost.waitFor("the results", () -> progress.getVisibility() == View.GONE);
		return titles(tab);
	}
}
