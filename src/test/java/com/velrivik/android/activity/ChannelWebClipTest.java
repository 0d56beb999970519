/*
 * Robolectric tests drive the web-clip screen opened from a channel on the home list. The first
 * test opens a clip, then overwrites its stored HTML and marks the channel item dirty, so the next
 * tap has to fetch the clip again and write the server's HTML back to the database. The second
 * test opens the stock and weather channels, then passes a link through the web view's client. It
 * checks that leaving is confirmed by a dialog and ends in ChannelOpenOnWeb with the same title
 * and URL. The page helper reads what a screen last handed to its web view.
 */
package com.velrivik.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrivik.android.AppHost;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.WebContent;

/** ChannelWebClip: a stored clip, its refresh from the server, stock and weather, links to ChannelOpenOnWeb. */
@RunWith(RobolectricTestRunner.class)
public class ChannelWebClipTest {

	@Rule
	public final TestRule app = AppHost.rule();

	/**
	 * The row title that Subscribed.open and Subscribed.tap look up on the home list; it has to
	 * match the row that addChannel("c104") produces.
	 */
	private static final String CLIP = "Riverside library (clip)";

	@Test
	public void showsTheStoredClipAndRefreshesItFromTheServer() {
		ChannelHome home = AppHost.home();
		Subscribed.addChannel("c104");
		final Activity clip = Subscribed.open(home, CLIP);
		// Polls until the text of the clip reaches the web view, so the back click below acts on a
		// loaded screen.
		AppHost.waitFor("the stored clip", () -> page(clip).contains("Librarians expect"));
		clip.findViewById(R.id.channel_web_clip_button_back).performClick();
		assertTrue(clip.isFinishing());

		// A sync found newer content on the server than the stored copy.
		ChannelItem item = home.channels.get(Subscribed.row(home, CLIP));
		WebContent stored = MiniWebApplication.MyDBHelper.getWebClipById(MiniWebApplication.MyDB, item.getId());
		// The replacement HTML lacks "Librarians expect", so the two checks that follow can only
		// pass if the tap fetched the clip again.
		stored.setHTML("<p>old copy</p>");
		MiniWebApplication.MyDBHelper.updateWebClip(MiniWebApplication.MyDB, stored);
		// Only the in-memory item is flagged; the tap that follows is what has to act on the flag.
		item.setDirty(true);
		final Activity again = Subscribed.tap(home, CLIP);
		AppHost.waitFor("the refreshed clip", () -> page(again).contains("Librarians expect"));
		// Reads the database rather than the screen, so the refreshed copy has to have been
		// stored, not only shown.
		assertTrue(MiniWebApplication.MyDBHelper.getWebClipById(MiniWebApplication.MyDB, item.getId()).getHTML()
				.contains("Librarians expect"));
	}

	@Test
	public void stockAndWeatherComeFromTheServerAndLinksOpenInTheBrowser() {
		ChannelHome home = AppHost.home();
		Subscribed.addChannel("c106");
		Subscribed.addChannel("c107");
		final Activity stock = Subscribed.open(home, "Markets");
		AppHost.waitFor("the quotes", () -> page(stock).contains("0005.HK"));
		stock.finish();
		final Activity weather = Subscribed.tap(home, "Weather");
		AppHost.waitFor("the weather", () -> page(weather).contains("Hong Kong"));

		WebView web = (WebView) weather.findViewById(R.id.channel_web_webview);
		// True means the client took over the URL instead of letting the web view load it, and it
		// opened the warning dialog checked next.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/pages/article2.html"));
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(weather.getString(R.string.out_of_miniweb), shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The browser activity is started only once the positive button is clicked; follow returns
		// that started screen.
		Activity browser = AppHost.follow(weather);
		assertTrue(browser.getClass().getName(), browser instanceof ChannelOpenOnWeb);
		assertEquals("Weather", ((TextView) browser.findViewById(R.id.channel_open_on_web_title)).getText().toString());
		WebView page = (WebView) browser.findViewById(R.id.channel_open_on_web_webview);
		assertEquals("http://localhost/pages/article2.html", shadowOf(page).getLastLoadedUrl());
	}

	/** The HTML the screen last put into its web view, "" before any. */
	private static String page(Activity clip) {
		ShadowWebView.LoadDataWithBaseURL last = shadowOf((WebView) clip.findViewById(R.id.channel_web_webview))
				.getLastLoadDataWithBaseURL();
		// Returns "" when nothing has loaded yet, so waitFor can poll from the start: "" never
		// contains the text being looked for.
		return last == null || last.data == null ? "" : last.data;
	}
}
