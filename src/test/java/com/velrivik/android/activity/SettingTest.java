/*
 * Drives the settings screen under Robolectric, reaching it each time from the home screen. Each
 * test taps a row by its label, then checks the application's static state, its databases and
 * preferences, and the activities it starts. The AppHost rule wraps every test. Changes that show
 * on the home screen only count once the settings' result has been handed back to it, by leave or
 * by returnResult inside reload.
 */
package com.velrivik.android.activity;

import static com.velrivik.android.AppHost.*;
import static com.velrivik.android.activity.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velrivik.android.AppHost;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.component.ArticleViewCount;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.OfflineImageDatabaseHelper;
import com.velrivik.android.data.type.WebContent;

/** The rows of the settings screen, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Rule
	public final TestRule app = AppHost.rule();

	/** Leaves the settings by their home button, back to the home screen. */
	private static void leave(ChannelHome home, Setting setting) {
		// The title bar is taken as the first child of the list's parent, and its home button as
		// that bar's second child. Any change to the order of views in the settings layout breaks
		// this lookup.
		ViewGroup titleBar = (ViewGroup) ((ViewGroup) setting.findViewById(android.R.id.list).getParent()).getChildAt(0);
		titleBar.getChildAt(1).performClick();
		// Robolectric does not route a finished activity's result to its caller. So returnResult
		// passes it to the home screen before the asserts read home's views.
		AppHost.returnResult(home, setting);
	}

	@Test
	public void offlineModeStopsRefreshes() throws Exception {
		final ChannelHome home = home();
		// Two channels are added on the server, but only the first is synced before offline mode
		// goes on. The second must never reach the list, which is why the relaunched home shows
		// exactly one title.
		call("addChannel.action?ccid=c101&requestID=" + CommManager.getRequestId());
		reload(home, () -> home.findViewById(R.id.button_sync).performClick());
		call("addChannel.action?ccid=c102&requestID=" + CommManager.getRequestId());
		Setting setting = settings(home);
		tap(setting, "Offline reading");
		leave(home, setting);
		assertTrue(MiniWebApplication.isOfflineMode());
		assertEquals(View.GONE, home.findViewById(R.id.button_sync).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.offline_mode).getVisibility());

		// the next start shows what is stored and asks the server nothing
		final ChannelHome again = AppHost.launch(ChannelHome.class, new Intent());
		// A count of 1 proves that the stored channel came back and the unsynced one did not. A
		// null mTask shows that no refresh was started.
		AppHost.waitFor("the stored list", () -> again.channelsAdapter.getCount() == 1);
		assertNull(again.mTask);
		assertEquals(Arrays.asList("Localhost Daily: News"), titles(again.channels));
	}

	@Test
	public void clearCacheEmptiesTheTables() throws Exception {
		final ChannelHome home = home();
		call("addChannel.action?ccid=c101&requestID=" + CommManager.getRequestId());
		reload(home, () -> home.findViewById(R.id.button_sync).performClick());
		// Fills every store the clear must empty: a readable page, a view-count row for the same
		// URL and a 4 by 4 offline image, besides the synced channel.
		WebContent page = new WebContent();
		page.setUrl("http://localhost/pages/article1.html");
		page.setHTML("<p>stored</p>");
		MiniWebApplication.MyReadDBHelper.addReadabilityPage(MiniWebApplication.MyReadDB, page);
		ArticleViewCount view = new ArticleViewCount();
		view.setUrl(page.getUrl());
		MiniWebApplication.MyViewCountDBHelper.insertViewRecord(MiniWebApplication.MyViewCountDB, view);
		new OfflineImageDatabaseHelper().addWebImage("http://localhost/images/a.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		// Checked before the clear, so the empty results below show that stored data was removed,
		// not that nothing was stored.
		assertEquals(Arrays.asList("Localhost Daily: News"), titles(MiniWebApplication.MyDBHelper.getAllChannels(MiniWebApplication.MyDB)));
		assertTrue(OfflineImageDatabaseHelper.getOfflineImagePath("http://localhost/images/a.png") != null);

		final Setting setting = settings(home);
		tap(setting, "Clear cache");
		// The confirmation's yes runs inside toast, so the toast it raises is the text compared.
		assertEquals("The cache has been cleared.", toast(() -> yes()));
		assertTrue(MiniWebApplication.MyDBHelper.getAllChannels(MiniWebApplication.MyDB).isEmpty());
		assertTrue(MiniWebApplication.MyReadDBHelper.getAllReadabilityPages(MiniWebApplication.MyReadDB).isEmpty());
		assertTrue(MiniWebApplication.MyViewCountDBHelper.getAllViewRecord(MiniWebApplication.MyViewCountDB).isEmpty());
		// Offline images are files in the Image folder of the cache path, so the folder itself
		// must be emptied, not only the tables. The folder must still exist, because list() gives
		// null for a missing folder.
		assertEquals(0, new File(MiniWebApplication.getCachePath(), "Image").list().length);
		// The clear alone must set the home screen's isUpdated flag, without leaving the settings.
		assertTrue(home.isUpdated);
	}

	@Test
	public void logoutReturnsToAGuest() throws Exception {
		account("reader@example.com", "secret", "c102");
		final ChannelHome home = home();
		signIn(home, "reader@example.com", "secret");
		assertEquals(Arrays.asList("Localhost Daily: Tech"), titles(home.channels));

		final Setting setting = settings(home);
		tap(setting, "Sign Out");
		yes();
		// The settings' result is delivered inside reload, so the home list is rebuilt after the
		// sign-out before its titles are read.
		reload(home, () -> AppHost.returnResult(home, setting));
		assertTrue(MiniWebApplication.isGuest());
		assertEquals(Collections.emptyList(), titles(home.channels));
		assertFalse("reader@example.com".equals(MiniWebApplication.MyDBHelper.getUser(MiniWebApplication.MyDB).getUserName()));
		tap(settings(home), "MiniWeb Account"); // the guest's row is back
	}

	/** Sync choices as CheckUpdateService reads them; terms, acknowledgement, feedback and notes. */
	@Test
	public void theOtherRows() throws Exception {
		ChannelHome home = home();
		Setting setting = settings(home);
		tap(setting, "Download articles");
		// The dialog offers three choices. Clicking the third, index 2, must store the string "3"
		// under offline_article, that is, the position plus one.
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(3, choices.getCount());
		choices.performItemClick(choices.getChildAt(2), 2, 2);
		AppHost.waitFor("the choice", () -> true);
		assertEquals("3", PreferenceManager.getDefaultSharedPreferences(setting).getString("offline_article", null));

		tap(setting, "Terms of Service");
		// Terms and acknowledgements open a web screen whose url extra carries the page address.
		// Notes starts NoteHome directly.
		assertEquals("http://company.example/m/terms.jsp", AppHost.follow(setting).getIntent().getStringExtra("url"));
		tap(setting, "Acknowledgements");
		assertEquals("http://company.example/m/acknowledgement.jsp", AppHost.follow(setting).getIntent().getStringExtra("url"));
		tap(setting, "Notes");
		assertEquals(NoteHome.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		tap(setting, "Feedback");
		// Feedback goes out through a chooser, so the mail intent is read from its EXTRA_INTENT.
		// The first recipient must be the service address, and the body must carry the app's
		// version string.
		Intent mail = shadowOf(setting).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("customerservice@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("MiniWeb3.7.121108"));
	}
}
