/*
 * Robolectric tests cover ChannelReadabilityNew opened on the first article of a subscribed news
 * channel. They read the HTML each page's web view was given and swipe the ViewFlow with synthetic
 * touches, drawing frames so the pager's snap moves on. They check the list position on return, a
 * note made on the server, the image pager and the exit to the browser, font size across pages,
 * offline reading from the stored copy, and view counts sent in batches. records and stored read
 * the local view-count table and the stored pages.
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.velrivik.android.AppHost;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.viewholder.GalleryItemHolder;
import com.velrivik.android.activity.adapter.viewholder.ReadabilityPageViewHolder;
import com.velrivik.android.component.ArticleViewCount;
import com.velrivik.android.component.viewflow.ViewFlow;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.OfflineImageDatabaseHelper;
import com.velrivik.android.data.type.NoteItem;
import com.velrivik.android.data.type.WebContent;

import stubserver.ReaderHost;

/**
 * ChannelReadabilityNew from a channel's list: readable pages, paging, back to the list; read
 * later; image and link taps; font size; the stored copy offline; view counts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	@Rule
	public final TestRule app = AppHost.rule();

	@Test
	public void showsTheReadablePageAndPagesToTheNext() {
		final ChannelReadabilityNew reader = Subscribed.firstNewsArticle();
		TextView indicator = (TextView) reader.findViewById(R.id.readability_page_indicator);
		// "1/3": the first of the channel's three articles.
		assertEquals("1/3", indicator.getText().toString());
		AppHost.waitFor("the readable page", () -> page(reader).contains("Librarians expect"));

		// The tutorial is clicked before any swipe in these tests, and the swipe then goes to the
		// pager body.
		reader.findViewById(R.id.read_tutorial).performClick();
		swipe(reader.findViewById(R.id.channel_read_body), -1);
		// frame always returns true. It sits in the condition so that each poll draws a frame
		// while waiting for the swipe to settle.
		AppHost.waitFor("the next page", () -> frame(reader) && page(reader).contains("bicycles will be allowed"));
		assertEquals("2/3", indicator.getText().toString());

		ChannelRSS rss = ChannelRSS.home;
		reader.findViewById(R.id.channel_read_back).performClick();
		AppHost.returnResult(rss, reader);
		ListView list = (ListView) rss.findViewById(R.id.channel_rss_list);
		// Position 2 is the second article, the one last read, because position 1 holds the first
		// and row 0 comes before them.
		assertEquals(2, list.getSelectedItemPosition());
	}

	@Test
	public void readLaterMakesANoteOnTheServer() {
		final ChannelReadabilityNew reader = Subscribed.firstNewsArticle();
		reader.findViewById(R.id.read_later).performClick();
		// saved_tutorial becoming visible is taken as the save being done; the server is then
		// asked for its notes.
		AppHost.waitFor("the save", () -> reader.findViewById(R.id.saved_tutorial).getVisibility() == View.VISIBLE);
		ArrayList<NoteItem> notes = (ArrayList<NoteItem>) CommManager.getInstance().retrieveNoteList().getResponse();
		assertEquals(1, notes.size());
		assertEquals("City opens new riverside library", notes.get(0).getTitle());
		assertEquals("http://localhost/pages/article1.html", notes.get(0).getUrl());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pager decodes the kept image as the device does
	public void aTapOnAnImageOpensThePagerAndOnALinkTheBrowser() {
		final ChannelReadabilityNew reader = Subscribed.firstNewsArticle();
		AppHost.waitFor("the readable page", () -> page(reader).contains("Librarians expect"));
		ViewFlow flow = (ViewFlow) reader.findViewById(R.id.channel_read_body);
		WebView web = ((ReadabilityPageViewHolder) flow.getSelectedView().getTag()).webview;
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100); // loaded: the reader keeps its images
		AppHost.waitFor("the image kept", () -> OfflineImageDatabaseHelper.getOfflineImagePath(
				"http://images.example/image/getThumbnail.php?url=http%3A%2F%2Flocalhost%2Fimg%2F1.png") != null);
		// The image is wrapped in a link to itself, so a tap reaches the web view client as a URL
		// to load.
		assertTrue(page(reader).contains("<a href=\"http://localhost/img/1.png\">"));
		// True: the client handles the image URL itself and starts ArticleImageViewFlow, which
		// follow returns.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/img/1.png"));
		final ArticleImageViewFlow pager = (ArticleImageViewFlow) AppHost.follow(reader);
		assertEquals(0, pager.viewFlow.getSelectedItemPosition());
		final GalleryItemHolder image = (GalleryItemHolder) pager.viewFlow.getSelectedView().getTag();
		// The progress view turns GONE once the pager has loaded the image, which then has to have
		// a drawable.
		AppHost.waitFor("the image", () -> image.progress.getVisibility() == View.GONE);
		assertNotNull(image.image.getDrawable());
		pager.findViewById(R.id.channel_read_back).performClick();
		assertTrue(pager.isFinishing());

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/pages/article1.html"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // leave MiniWeb
		ChannelOpenOnWeb browser = (ChannelOpenOnWeb) AppHost.follow(reader);
		WebView original = (WebView) browser.findViewById(R.id.channel_open_on_web_webview);
		assertEquals("http://localhost/pages/article1.html", shadowOf(original).getLastLoadedUrl());
	}

	@Test
	public void theFontSizeChangesOnEveryPageUpToTheLargest() {
		ChannelReadabilityNew reader = Subscribed.firstNewsArticle();
		reader.findViewById(R.id.change_font).performClick();
		ZoomControls zoom = (ZoomControls) reader.findViewById(R.id.font_change_zoom_control);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		// Child 1 of ZoomControls is its zoom-in button.
		View zoomIn = zoom.getChildAt(1);
		zoomIn.performClick();
		ViewFlow flow = (ViewFlow) reader.findViewById(R.id.channel_read_body);
		// Every page the ViewFlow holds, not only the one on screen, gets size 18 after one step.
		for (int i = 0; i < flow.getChildCount(); i++)
			assertEquals(18, ((ReadabilityPageViewHolder) flow.getChildAt(i).getTag()).webview.getSettings().getDefaultFontSize());
		zoomIn.performClick();
		// After a second step zoom-in is disabled, and the saved font_size is 2, the largest
		// level.
		assertFalse(zoomIn.isEnabled());
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(reader).getInt("font_size", 0));
	}

	@Test
	public void offlineTheStoredCopyIsReadAndNothingIsFetched() {
		final ChannelReadabilityNew reader = Subscribed.firstNewsArticle();
		// The page has to be stored before offline mode is turned on, since the second read can
		// only come from the stored copy.
		AppHost.waitFor("the page stored", () -> stored("http://localhost/pages/article1.html"));
		ChannelRSS rss = ChannelRSS.home;
		reader.onBackPressed();
		AppHost.returnResult(rss, reader);
		PreferenceManager.getDefaultSharedPreferences(rss).edit().putBoolean("offline_mode", true).commit();

		ListView list = (ListView) rss.findViewById(R.id.channel_rss_list);
		// A pull in offline mode only shows the offline toast; the refresh progress stays hidden.
		ChannelRSSTest.pull(list);
		assertEquals(rss.getString(R.string.offline_mode_constrain), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, list.findViewById(R.id.pull_to_refresh_progress).getVisibility());

		// Position 1 is the first article, as row 0 comes before the articles.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		final ChannelReadabilityNew again = (ChannelReadabilityNew) AppHost.follow(rss);
		AppHost.waitFor("the stored page", () -> page(again).contains("Librarians expect"));
		// A reader working from the stored copy hides share and read later.
		assertEquals(View.GONE, again.findViewById(R.id.read_share).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.read_later).getVisibility());
	}

	@Test
	public void pagesReadTwoSecondsAreCountedAndEveryFifthCountIsSent() {
		ArticleViewCount.cacheCount = 0; // as at a start: the counter is static, and other tests read pages too
		final ChannelReadabilityNew reader = Subscribed.firstNewsArticle();
		// Waits for the server to count a view of channel c101 before paging starts.
		AppHost.waitFor("the channel's view count", () -> ReaderHost.channelViews("c101") > 0);
		View flow = reader.findViewById(R.id.channel_read_body);
		reader.findViewById(R.id.read_tutorial).performClick();
		// Pages 0, 1, 2, 1, 0 give five counts: article1 twice, article2 twice and article3 once,
		// matching the totals checked after the loop.
		int[] pages = { 0, 1, 2, 1, 0 };
		for (int i = 0; i < pages.length; i++) {
			// counted is how many page views should have been recorded so far, from 1 to 5.
			final int page = pages[i], counted = i + 1;
			int current = ((ViewFlow) flow).getSelectedItemPosition();
			if (page != current) {
				// Moves one page at a time, since neighbouring entries differ by one: -1 swipes
				// left to go on, and 1 swipes right to go back.
				swipe(flow, page > current ? -1 : 1);
				AppHost.waitFor("page " + page, () -> frame(reader) && ((ViewFlow) flow).getSelectedItemPosition() == page);
			}
			// the fifth count sends all five, and the sent ones leave the table
			AppHost.waitFor("page " + page + " counted", () -> records() == (counted < 5 ? counted : 0));
			// article1 reads 0 on the server until the fifth count sends its two views.
			assertEquals(counted < 5 ? 0 : 2, ReaderHost.articleViews("http://localhost/pages/article1.html"));
		}
		assertEquals(2, ReaderHost.articleViews("http://localhost/pages/article2.html"));
		assertEquals(1, ReaderHost.articleViews("http://localhost/pages/article3.html"));
	}

	private static int records() {
		return MiniWebApplication.MyViewCountDBHelper.getAllViewRecord(MiniWebApplication.MyViewCountDB).size();
	}

	private static boolean stored(String url) {
		WebContent page = MiniWebApplication.MyReadDBHelper.getReadabilityByURL(MiniWebApplication.MyReadDB, url);
		// A stored row counts only when its success flag is set, so a failed fetch is not taken as
		// stored.
		return page != null && page.isSuccess();
	}

	/** The HTML the reader's page on screen shows, "" before any. */
	private static String page(ChannelReadabilityNew reader) {
		ViewFlow flow = (ViewFlow) reader.findViewById(R.id.channel_read_body);
		ReadabilityPageViewHolder holder = (ReadabilityPageViewHolder) flow.getSelectedView().getTag();
		ShadowWebView.LoadDataWithBaseURL last = shadowOf(holder.webview).getLastLoadDataWithBaseURL();
		return last == null || last.data == null ? "" : last.data;
	}

	/** Draws the screen once, as the platform does each frame (a swipe's snap moves on when drawn). */
	private static boolean frame(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Draws the decor view into a bitmap of its own size that is then thrown away;
		// createBitmap throws if the view has no width or height yet.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		return true;
	}

	/** A quick swipe across the view, to the right (1, back a page) or to the left (-1, on a page). */
	private static void swipe(View v, int direction) {
		long t = SystemClock.uptimeMillis();
		// step is a sixth of the width, carrying the swipe's sign. For example, width 600 with
		// direction -1 starts at 590, moves by -100 five times and ends at 90.
		int y = v.getHeight() / 2, step = direction * v.getWidth() / 6;
		// The swipe starts 10 px in from the edge it leaves from.
		int x = direction < 0 ? v.getWidth() - 10 : 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves 10 ms apart and an up at 60 ms make a quick swipe across most of the view.
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + 5 * step, y, 0));
	}
}
