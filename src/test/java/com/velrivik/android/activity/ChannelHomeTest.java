/*
 * Drives the home screen end to end under Robolectric against the stub server. Each test starts
 * the app through AppHost, acts on ChannelHome's views, dialogs and list, and then checks the
 * stored database, the server's answers and the activities or services started. Sync passes are
 * run by hand: takeStarts drains the recorded service starts, runPass feeds the last one to the
 * sync service and polls the broadcast list until phase 3, and then the main looper is stepped so
 * the home can react. refresh and click always wait or idle after acting, so every assertion sees
 * a settled screen.
 */
package com.velrivik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrivik.android.AppHost;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.data.CheckUpdateService;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.OfflineImageDatabaseHelper;
import com.velrivik.android.data.type.User;

import stubserver.StubServer;

/** The home screen's jobs (start, guest, list, sync, opening channels, menus, links). */
@RunWith(RobolectricTestRunner.class)
public class ChannelHomeTest {

	/**
	 * AppHost's rule wraps each test, so the launches and waits below run in the environment it
	 * prepares.
	 */
	@Rule
	public final TestRule app = AppHost.rule();

	/**
	 * Runs after every test, even a failing one, so the server address that
	 * unreachableServerTellsWhy changes cannot leak into the next test.
	 */
	@After
	public void serverAddress() {
		CommManager.getInstance().setCommunicationServer("http://service.example/m/");
	}

	@Test
	public void startReachesHomeList() {
		// Starts from the package manager's launcher intent, so the splash is opened the way the
		// platform's launcher would open it.
		Intent launcher = MiniWebApplication.getAppContext().getPackageManager()
				.getLaunchIntentForPackage(MiniWebApplication.getAppContext().getPackageName());
		Activity splash = AppHost.launch(SplashScreen.class, launcher);
		// follow returns the activity the splash started next, and the splash must have finished
		// so that Back cannot return to it.
		Activity home = AppHost.follow(splash);
		assertTrue(home instanceof ChannelHome);
		assertTrue(splash.isFinishing());
		// Waits for the home's first load before the list's adapter and the add button are
		// checked.
		AppHost.loaded((ChannelHome) home);
		ListView list = home.findViewById(R.id.channel_home_list);
		assertNotNull(list.getAdapter());
		assertEquals(View.VISIBLE, home.findViewById(R.id.channel_home_button_add).getVisibility());
		// With the stub server's default versions no update dialog is raised, so the latest alert
		// dialog is still null.
		assertNull("supported version: no update dialog", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void olderVersionSuggestsOrForcesAnUpdate() {
		// This offer makes the splash show the suggested-update message, which still lets the user
		// go on to the home.
		StubServer.offerVersions("3.7.130101", "3.7.121108");
		Activity splash = AppHost.launch(SplashScreen.class, new Intent());
		AppHost.waitFor("the suggested update", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog suggested = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.alert_update), shadowOf(suggested).getMessage().toString());
		click(suggested, DialogInterface.BUTTON_POSITIVE); // not now
		// Declining the suggestion continues to ChannelHome as on a normal start.
		assertTrue(AppHost.follow(splash) instanceof ChannelHome);

		// With both versions equal, the splash shows the must-update message instead. The wait
		// also checks that the dialog is not the first one, because ShadowAlertDialog keeps
		// returning that dialog until a new one appears.
		StubServer.offerVersions("3.7.130101", "3.7.130101");
		Activity again = AppHost.launch(SplashScreen.class, new Intent());
		AppHost.waitFor("the forced update", () -> ShadowAlertDialog.getLatestAlertDialog() != suggested
				&& again.getString(R.string.must_update).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE); // update
		// Choosing to update finishes the splash and sends an ACTION_VIEW intent instead of
		// opening the home.
		assertTrue(again.isFinishing());
		assertEquals(Intent.ACTION_VIEW, shadowOf(again).getNextStartedActivity().getAction());
	}

	@Test
	public void firstRunCreatesGuest() {
		// On a fresh start, AppHost.home leads the app to create and store a guest user.
		ChannelHome home = AppHost.home();
		User user = MiniWebApplication.MyDBHelper.getUser(MiniWebApplication.MyDB);
		assertEquals(MiniWebApplication.getGuestName(), user.getUserName());
		assertEquals(user.getUserName(), MiniWebApplication.getUserName());
		assertTrue(MiniWebApplication.isGuest());
		// A non-empty request id means that the guest sign-in got an answer from the server.
		assertNotEquals("", CommManager.getRequestId());
		assertTrue("the server knows the guest", CommManager.getInstance().retrieveChannelList().isSuccess());
	}

	@Test
	public void listLoadsAndRowOpensChannel() {
		ChannelHome home = AppHost.home();
		// The channel is added directly on the server, so the home only sees it after refresh
		// reloads the list.
		assertTrue(CommManager.getInstance().addChannel("c101", "Localhost Daily: News").isSuccess());
		refresh(home);
		assertEquals(1, home.channels.size());
		assertEquals("stored for the next start", 1, MiniWebApplication.MyDBHelper.getAllChannels(MiniWebApplication.MyDB).size());
		ListView list = home.findViewById(R.id.channel_home_list);
		// Position 1 is the first channel because position 0 is the list's header row, as
		// openChannelByTypeAndLock also shows.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Localhost Daily: News", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
		// The subtitle carries the title of the feed's first item, the same text ChannelRSSTest
		// finds first in this feed.
		assertEquals("City opens new riverside library", ((TextView) row.findViewById(R.id.item_subtitle1)).getText().toString());

		// Clicking the row opens ChannelRSS for that channel, and its title view repeats the
		// channel title.
		list.performItemClick(row, 1, 1);
		Activity channel = AppHost.follow(home);
		assertTrue(channel instanceof ChannelRSS);
		assertEquals("Localhost Daily: News", ((TextView) channel.findViewById(R.id.channel_rss_title)).getText().toString());
	}

	@Test
	public void syncPassStoresRssItemsAndReportsPhases() {
		ChannelHome home = AppHost.home();
		takeStarts(); // the empty list's pass is not needed
		CommManager.getInstance().addChannel("c101", "Localhost Daily: News");
		// This refresh records a new start of the sync service, and runPass takes that start.
		refresh(home);
		String id = home.channels.get(0).getId();
		View overlay = home.findViewById(R.id.sync_progress_status_overlay);
		ListView list = home.findViewById(R.id.channel_home_list);
		// The row's spinner is already showing when the list loads, before the pass has run.
		assertEquals("spinner while the channel syncs", View.VISIBLE, list.getChildAt(1).findViewById(R.id.channel_progressBar).getVisibility());

		// the pass runs on its own thread; its broadcasts reach the home one main-looper task at a time
		List<String> phases = new ArrayList<String>();
		// Each broadcast becomes one string: the phase, then the content type and maxCount when
		// present, then the channel id with its success flag when present.
		for (Intent i : runPass())
			phases.add(i.getIntExtra("syncPhase", 0) + (i.hasExtra("contentType") ? i.getStringExtra("contentType") + i.getIntExtra("maxCount", -1) : "")
					+ (i.hasExtra("channelId") ? i.getStringExtra("channelId") + "=" + i.getIntExtra("success", -1) : ""));
		// The expected order is phase 1, two phase-2 broadcasts for channel content with maxCount
		// 0 and then 1, phase 4 for c101's row with success 1, and phase 3 last.
		assertEquals("[1, 2channelContent0, 2channelContent1, 4" + id + "=1, 3]", phases.toString());
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The home has not handled any broadcast yet. Running main-looper tasks one by one, and
		// only until the overlay appears, leaves the later broadcasts queued so the mid-sync
		// screen can be checked.
		while (overlay.getVisibility() != View.VISIBLE)
			main.runOneTask();
		assertEquals(View.GONE, home.findViewById(R.id.button_sync).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.button_cancel).getVisibility());
		assertEquals("no count before the first", 0, ((ProgressBar) overlay).getMax());
		// The bar is measured and laid out again at its current size, so the edit button's
		// position is read after sync has been swapped for cancel.
		View edit = home.findViewById(R.id.channel_home_button_edit), bar = (View) edit.getParent();
		bar.measure(View.MeasureSpec.makeMeasureSpec(bar.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bar.getHeight(), View.MeasureSpec.EXACTLY));
		bar.layout(bar.getLeft(), bar.getTop(), bar.getRight(), bar.getBottom()); // the next frame's layout
		assertTrue("edit stays beside cancel", edit.getLeft() > home.findViewById(R.id.button_setting).getRight()
				&& edit.getRight() <= home.findViewById(R.id.button_cancel).getLeft());
		// Cancel clears mBoundService, unbinds mConnection and stops CheckUpdateService, and the
		// shadow application records the unbinding and the stop.
		home.findViewById(R.id.button_cancel).performClick();
		assertNull(home.mBoundService);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(home.mConnection));
		assertEquals(CheckUpdateService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// Idling now delivers the queued broadcasts, so the screen reaches its after-pass state.
		main.idle();
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.button_sync).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.button_cancel).getVisibility());
		assertEquals("phase 4 ends the row's spinner", View.GONE, list.getChildAt(1).findViewById(R.id.channel_progressBar).getVisibility());

		// The pass stored c101's three feed items, and no channel is left marked for update.
		assertEquals(3, MiniWebApplication.MyDBHelper.getRSSByChannel(MiniWebApplication.MyDB, id).size());
		assertTrue(MiniWebApplication.MyDBHelper.getChannelsToBeUpdate(MiniWebApplication.MyDB).isEmpty());
	}

	@Test
	public void miniwebRssLinkAddsChannelAfterConfirm() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("miniweb://rss/" + Uri.encode("http://localhost/feeds/tech.xml")));
		ChannelHome home = (ChannelHome) AppHost.follow(AppHost.launch(SplashScreen.class, view));
		AppHost.waitFor("the confirm dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog shows the whole link, and nothing is added until the user answers.
		assertEquals(view.getData().toString(), shadowOf(confirm).getMessage().toString());
		assertTrue(home.channels.isEmpty());
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		// refreshFinished together with a one-channel list means that both the add and the reload
		// after it are done.
		AppHost.waitFor("the added channel", () -> home.refreshFinished && home.channels.size() == 1);
		assertEquals(home.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
		assertEquals("http://localhost/feeds/tech.xml", home.channels.get(0).getUrl());

		// the reload after another account signs in asks no more (it would wait for an answer)
		AccountSteps.account("reader@example.com", "secret");
		AccountSteps.signIn(home, "reader@example.com", "secret");
		// The new account starts with no channels, and the link from the launch intent was not
		// acted on again.
		assertTrue(home.channels.isEmpty());
	}

	// ---------------------------------------------------------------- rules and error paths

	@Test
	public void wifiPassAlsoKeepsNotesPagesAndImages() {
		// Wi-Fi is made the active network before the home starts, and with it the pass also
		// fetches notes, pages and images.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		ChannelHome home = AppHost.home();
		takeStarts();
		CommManager.getInstance().addChannel("c101", "Localhost Daily: News");
		CommManager.getInstance().addChannel("c104", "Riverside library (clip)");
		// readItLater puts a page on the server's read-later list, and the pass stores it as the
		// one note checked below.
		CommManager.getInstance().readItLater("http://localhost/pages/article2.html", null);
		refresh(home);

		List<String> types = new ArrayList<String>();
		// Keeping only the broadcasts with maxCount 0 gives each content type once, in the order
		// the pass handled the types.
		for (Intent i : runPass())
			if (i.getIntExtra("maxCount", -1) == 0)
				types.add(i.getStringExtra("contentType"));
		assertEquals("[channelContent, note, begin_page, channel_image]", types.toString());
		// c104 is a clip channel, so the pass stores its page HTML as a web clip.
		assertTrue(MiniWebApplication.MyDBHelper.getWebClipById(MiniWebApplication.MyDB, home.channels.get(1).getId()).getHTML().contains("library"));
		assertEquals(1, MiniWebApplication.MyDBHelper.getAllNotes(MiniWebApplication.MyDB).size());
		List<String> links = MiniWebApplication.MyDBHelper.getAllRSSLink(MiniWebApplication.MyDB);
		// The three links are c101's feed items, and each must have a readability copy stored.
		assertEquals(3, links.size());
		for (String link : links)
			assertTrue(link, MiniWebApplication.MyReadDBHelper.getReadabilityByURL(MiniWebApplication.MyReadDB, link).isSuccess());
		// Every first image the pass recorded must also be in the offline image store.
		List<String> images = MiniWebApplication.MyDBHelper.getFirstImageList(MiniWebApplication.MyDB);
		assertFalse(images.isEmpty());
		for (String image : images)
			assertTrue(image, new OfflineImageDatabaseHelper().hasOfflineImage(image));
	}

	@Test
	public void miniwebLinkRules() {
		String page = "http://localhost/pages/article1.html";
		// ChannelHome is launched directly with a clip link, and confirming it adds c104 as a
		// clip.
		ChannelHome clip = AppHost.launch(ChannelHome.class, new Intent(Intent.ACTION_VIEW, Uri.parse("miniweb://clip/c104/" + Uri.encode(page))));
		AppHost.waitFor("the confirm dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AppHost.waitFor("the added clip", () -> clip.refreshFinished && clip.channels.size() == 1);
		assertEquals("c104", clip.channels.get(0).getCCID());

		// Clearing the last dialog makes the next wait see only the dialog this launch raises.
		ShadowAlertDialog.reset();
		ChannelHome no = AppHost.launch(ChannelHome.class, new Intent(Intent.ACTION_VIEW, Uri.parse("miniweb://rss/" + Uri.encode("http://localhost/feeds/tech.xml"))));
		AppHost.waitFor("the confirm dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		AppHost.loaded(no);
		// The count stays at 1: the clip from the first part remains, and the declined feed was
		// not added.
		assertEquals("declined: nothing added", 1, no.channels.size());

		ShadowAlertDialog.reset();
		// A host the home does not handle raises no dialog, and the home only loads its list.
		ChannelHome other = AppHost.loaded(AppHost.launch(ChannelHome.class, new Intent(Intent.ACTION_VIEW, Uri.parse("miniweb://elsewhere/x"))));
		assertNull("no dialog for an unknown host", ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, other.channels.size());
	}

	@Test
	public void miniwebTwitterLinkSaysNothingWasAdded() {
		ChannelHome home = AppHost.launch(ChannelHome.class, new Intent(Intent.ACTION_VIEW, Uri.parse("miniweb://twitter/news")));
		AppHost.waitFor("the confirm dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Even when confirmed, a twitter link adds nothing, and the home reports the failure in a
		// toast.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AppHost.waitForTasks(); // the add
		AppHost.loaded(home);
		assertEquals(home.getString(R.string.channel_add_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(home.channels.isEmpty());
	}

	@Test
	public void openChannelByTypeAndLock() {
		ChannelHome home = AppHost.home();
		CommManager.getInstance().addChannel("c104", "Riverside library (clip)");
		// Twenty feature channels after c104 make 21 channels, which pushes the last one past the
		// free limit so it is inactive.
		for (int i = 1; i <= 20; i++)
			CommManager.getInstance().addFeatureChannel("topic" + i, "", "t", null);
		refresh(home);
		assertEquals(21, home.channels.size());
		ListView list = home.findViewById(R.id.channel_home_list);

		// Positions are offset by the header at 0, so position 1 is c104, a clip, and it opens
		// ChannelWebClip.
		list.performItemClick(null, 1, 1);
		assertEquals(ChannelWebClip.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertFalse("past the free limit", home.channels.get(20).isActive());
		// Position 21 is the inactive channel, and tapping it as a guest opens SignIn.
		list.performItemClick(null, 21, 21);
		assertEquals("a guest signs in", SignIn.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Positions 0 and 22 are the header and the footer, one on each side of the 21 channels.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 22, 22);
		assertNull("header and footer open nothing", shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void editMenuSettingsTutorialAndBack() {
		// where a new user lands: the first load offers the topics, and Done opens this home
		Activity topics = AppHost.follow(AppHost.launch(ChannelHome.class, new Intent()));
		topics.findViewById(R.id.first_recommend_button_done).performClick();
		ChannelHome home = AppHost.loaded((ChannelHome) AppHost.follow(topics));
		// The tutorial overlay shows on the first home. One tap hides it and records that it has
		// been shown.
		View tutorial = home.findViewById(R.id.home_tutorial);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		tutorial.performClick();
		assertEquals(View.GONE, tutorial.getVisibility());
		assertFalse("shown once", MiniWebApplication.showHomeTutorial());

		View menu = home.findViewById(R.id.edit_menu_holder);
		home.findViewById(R.id.channel_home_button_edit).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		home.findViewById(R.id.edit_menu_button_manage).performClick();
		Intent manage = shadowOf(home).getNextStartedActivity();
		assertEquals(ChannelManager.class.getName(), manage.getComponent().getClassName());
		// The manager receives the current channel list as a parcelable extra.
		assertNotNull(manage.getParcelableArrayListExtra("channels"));
		home.findViewById(R.id.edit_menu_button_add).performClick();
		assertEquals(AddChannelCategory.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.channel_home_button_add).performClick();
		assertEquals(AddChannelCategory.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Moving the main looper's clock forward runs the delayed task that hides the edit menu.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
		assertEquals("the menu hides itself", View.GONE, menu.getVisibility());

		home.findViewById(R.id.button_setting).performClick();
		assertEquals(Setting.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		ChannelHome next = AppHost.home();
		assertEquals("not again", View.GONE, next.findViewById(R.id.home_tutorial).getVisibility());
		// Back asks before quitting, and the home finishes only after the positive button is
		// pressed.
		next.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(next.getString(R.string.alert_quit_miniweb), shadowOf(quit).getMessage().toString());
		assertFalse(next.isFinishing());
		click(quit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(next.isFinishing());
	}

	@Test
	public void requestIdEmptyOrExpiredSignsInAgain() {
		ChannelHome home = AppHost.home();
		CommManager.getInstance().addChannel("c101", "Localhost Daily: News");
		// With an empty request id, the load signs in again first, and the list then still shows
		// the channel added earlier.
		CommManager.setRequestId("");
		refresh(home);
		assertNotEquals("auto sign-in", "", CommManager.getRequestId());
		assertEquals(1, home.channels.size());

		CommManager.getInstance().addChannel("c102", "Localhost Daily: Tech");
		// An id the server does not accept also leads to a new sign-in before the list is loaded.
		CommManager.setRequestId("expired");
		refresh(home);
		assertNotEquals("signed in again", "expired", CommManager.getRequestId());
		assertEquals(2, home.channels.size());
	}

	@Test
	public void refusedCredentialAsksToSignIn() {
		ChannelHome home = AppHost.home();
		StubServer.reset(); // the server no longer knows the stored guest
		// With no request id, the load tries to sign in the stored guest. The server refuses, and
		// the home asks the user to sign in, with the positive button opening SignIn.
		CommManager.setRequestId("");
		refresh(home);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.previous_credential_failed), shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(SignIn.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unreachableServerTellsWhy() {
		ChannelHome home = AppHost.home();
		CommManager.getInstance().setCommunicationServer("http://service.example:1/m/"); // nothing listens there
		CommManager.setRequestId("");
		// Toasts are cleared so that only the load's own toast is checked.
		ShadowToast.reset();
		refresh(home);
		assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noConnectionAndOfflineMode() {
		ChannelHome home = AppHost.home();
		CommManager.getInstance().addChannel("c101", "Localhost Daily: News");
		refresh(home);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// With no active network the home sees no connection. The previous network info is kept so
		// it can be restored later.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Pending starts are drained first, so the null check below shows that this refresh
		// started nothing.
		takeStarts();
		refresh(home);
		assertEquals(home.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertNull("no server load, no sync", takeStarts());
		assertEquals(1, home.channels.size());
		home.findViewById(R.id.channel_home_button_edit).performClick();
		// Without a connection, the edit button does not open the menu.
		assertEquals(View.GONE, home.findViewById(R.id.edit_menu_holder).getVisibility());

		shadowOf(cm).setActiveNetworkInfo(connected);
		// With offline_mode set in the default preferences, a new home shows the stored list,
		// hides sync and edit, and loads nothing.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("offline_mode", true).commit();
		ShadowToast.reset();
		ChannelHome offline = AppHost.home();
		assertEquals("the stored list", "Localhost Daily: News", offline.channels.get(0).getTitle());
		assertEquals(View.VISIBLE, offline.findViewById(R.id.offline_mode).getVisibility());
		assertEquals(View.GONE, offline.findViewById(R.id.button_sync).getVisibility());
		assertEquals(View.GONE, offline.findViewById(R.id.channel_home_button_edit).getVisibility());
		assertNull("offline mode loads nothing and says nothing", ShadowToast.getTextOfLatestToast());
		assertNull(takeStarts());
		// Adding a channel is refused in offline mode with a toast.
		offline.findViewById(R.id.channel_home_button_add).performClick();
		assertEquals(offline.getString(R.string.offline_mode_constrain), ShadowToast.getTextOfLatestToast());
		// The offline banner opens Setting, where the mode can be switched off.
		offline.findViewById(R.id.offline_mode).performClick();
		assertEquals(Setting.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
	}

	// ---------------------------------------------------------------- plumbing

	/** The sync button: a new server load. */
	private static void refresh(ChannelHome home) {
		home.findViewById(R.id.button_sync).performClick();
		// AppHost.loaded waits until the home has finished this load, so callers see the new list.
		AppHost.loaded(home);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the dialog's click handler and anything it posts before the caller checks
		// the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the pending service starts off Robolectric's list (it records the home's bind as a
	 * start too), so that no other pass runs meanwhile; returns the last.
	 */
	private static Intent takeStarts() {
		Intent last = null;
		// getNextStartedService removes each intent it returns, so the loop empties the list and
		// ends at null.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			last = i;
		// Returns null when nothing was started, which noConnectionAndOfflineMode relies on.
		return last;
	}

	/** The updateProgress broadcasts sent so far. */
	private static List<Intent> progress() {
		List<Intent> list = new ArrayList<Intent>(), sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int n = 0; n < sent.size(); n++) // by index: the sync thread may still be adding
			if ("com.webnovahk.android.updateProgress".equals(sent.get(n).getAction()))
				list.add(sent.get(n));
		return list;
	}

	/**
	 * Runs the pass the last load started, as the platform runs a started IntentService, and
	 * waits (without running the main looper, so the home has not seen them yet) for its
	 * broadcasts up to phase 3.
	 */
	private static List<Intent> runPass() {
		// The last start is the one the latest load made, since takeStarts also drops any earlier
		// ones.
		Intent start = takeStarts();
		assertNotNull("the load starts the sync service", start);
		// The broadcasts already sent are counted first, so that only this pass's broadcasts are
		// returned.
		int before = progress().size();
		// onStartCommand is called directly, as the platform would call it on a start, and the
		// pass then runs off the test thread.
		AppHost.syncService().onStartCommand(start, 0, 1);
		long end = System.currentTimeMillis() + 30000;
		List<Intent> pass;
		// The loop ends only when this pass has sent something and its latest broadcast is phase
		// 3. For example, with before at 2 and six sent, pass is the four from index 2.
		while ((pass = progress().subList(before, progress().size())).isEmpty() || pass.get(pass.size() - 1).getIntExtra("syncPhase", 0) != 3) {
			// The pass gets thirty seconds, after which the test fails instead of hanging.
			assertTrue("timed out waiting for the pass", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being ignored.
				throw new AssertionError(e);
			}
		}
		return pass;
	}
}
