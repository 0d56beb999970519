/*
 * Test support that gives the tests one shared way to act as the platform around the app.
 * hostServices builds the sync service once per Application instance and registers its binder, and
 * launch records each activity it starts. waitFor is the single loop that advances the main
 * looper, hands queued service starts to that service, and gives background threads real time to
 * run. follow and returnResult build on it to move between screens the way startActivity and
 * startActivityForResult would, and closeAll closes the recorded activities at the end of each
 * test. All state is static and is reset when a new Application appears, so tests must run one at
 * a time.
 */
package com.velrivik.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velrivik.android.activity.ChannelHome;
import com.velrivik.android.activity.FirstTimeRecommend;
import com.velrivik.android.data.CheckUpdateService;
import com.velrivik.android.data.type.ChannelDescriptionItem;
import com.velrivik.android.data.type.ChannelItem;

import stubserver.StubServer;

/**
 * Does the host's part for tests and the start: the replacement server, activities started as
 * the platform starts them, and the main looper run while the app's background tasks work.
 */
public final class AppHost {

	/**
	 * The Application that the fields below were built for; when RuntimeEnvironment hands out a
	 * different one, all of them are rebuilt.
	 */
	private static Application app;
	/**
	 * Created once per Application and never destroyed here; waitFor passes it the starts of the
	 * sync service, and bindService hands out its binder.
	 */
	private static ServiceController<CheckUpdateService> sync;
	/**
	 * Counts service starts across all tests, so each startCommand gets a new id: the first start
	 * is 1, the next 2, and so on.
	 */
	private static int startId;
	/**
	 * Every controller that launch built for the current Application, oldest first, so closeAll
	 * can close them newest first.
	 */
	private static final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

	private AppHost() {}

	/** The platform's part for the sync service: a bind hands out its binder, a start runs it. */
	private static void hostServices() {
		// A repeated call within the same test returns here, so the service and the list of
		// activities are built only once per Application.
		if (app == RuntimeEnvironment.getApplication())
			return;
		app = RuntimeEnvironment.getApplication();
		// The controllers belong to the previous test's Application and must not be closed against
		// the new one.
		activities.clear();
		sync = Robolectric.buildService(CheckUpdateService.class).create();
		// Without this registration, a bindService call for the service's component would get no
		// binder, and code that binds to the sync service would never connect.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CheckUpdateService.class), sync.get().onBind(new Intent()));
	}

	public static CheckUpdateService syncService() {
		hostServices();
		return sync.get();
	}

	public static void startServer() {
		StubServer.start();
	}

	/** Per test: the replacement server started and emptied before, the app's screens closed after. */
	public static TestRule rule() {
		return new ExternalResource() {
			@Override
			protected void before() {
				startServer();
				StubServer.reset();
			}

			@Override
			protected void after() {
				closeAll();
			}
		};
	}

	/** Runs the main looper (and its clock) until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Thirty seconds of real time, not looper time, so a condition that never holds fails with
		// the description instead of hanging the run.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// Only one queued start is delivered per turn. If no sync service has been built yet
			// in this run, the start is taken from the queue and dropped.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null && sync != null)
				sync.withIntent(started).startCommand(0, ++startId);
			// Moves the main looper's clock 50 ms ahead and runs what falls due, so posted results
			// and delayed messages (such as timers) come through.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				// Real time for the app's worker threads, which the looper clock does not drive.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs what is already due, so callbacks posted just as the condition became true have run
		// before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T launch(Class<T> activity, Intent intent) {
		hostServices();
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// and its onResume work has started on return.
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		activities.add(controller);
		return controller.get();
	}

	/**
	 * Destroys the activities this test started, newest first, as the platform does when the app
	 * goes: screens that keep themselves in static fields then let go of them before the next test.
	 */
	public static void closeAll() {
		// tasks still running would post their results into the next test
		waitForTasks();
		// Going from the end means an activity is closed before the activity that started it.
		for (int i = activities.size() - 1; i >= 0; i--)
			activities.get(i).close();
		activities.clear();
	}

	/** Waits until the app's background tasks have all run. */
	public static void waitForTasks() {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Both checks are needed: a task can be waiting in the queue while no thread is active,
		// and a task can be running while the queue is empty.
		waitFor("the app's background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/**
	 * The home as the app starts it, once its guest exists and its channel list has loaded. A new
	 * account's first load offers the recommended topics; this home stays and leaves them unanswered.
	 */
	public static ChannelHome home() {
		ChannelHome home = loaded(launch(ChannelHome.class, new Intent()));
		// peek does not remove the intent, so for any other activity it stays queued for a later
		// follow.
		Intent next = shadowOf(home).peekNextStartedActivity();
		if (next != null && next.getComponent().getClassName().equals(FirstTimeRecommend.class.getName()))
			shadowOf(home).getNextStartedActivity();
		return home;
	}

	/** Runs the main looper until the home's channel list has loaded (or failed to) for a stored user. */
	public static ChannelHome loaded(ChannelHome home) {
		final View progress = home.findViewById(R.id.loading_progressBar);
		// The progress bar alone is not enough: a stored user must also exist, which shows that
		// the guest was created before the list was loaded.
		waitFor("the channel list", () -> progress.getVisibility() == View.GONE
				&& MiniWebApplication.MyDBHelper.getUser(MiniWebApplication.MyDB) != null);
		return home;
	}

	/** Titles of channels: a list of ChannelItem, or the ChannelDescriptionItem rows a ListView shows. */
	public static List<String> titles(Object channels) {
		List<String> titles = new ArrayList<String>();
		if (channels instanceof ListView) {
			// The list's adapter is assumed to be a HeaderViewListAdapter; the wrapped adapter has
			// no header or footer rows, so its position 0 is the first channel row.
			ListAdapter rows = ((HeaderViewListAdapter) ((ListView) channels).getAdapter()).getWrappedAdapter();
			for (int i = 0; i < rows.getCount(); i++)
				titles.add(((ChannelDescriptionItem) rows.getItem(i)).getTitle());
		} else {
			// Any other argument is read as a list of ChannelItem; another element type ends in a
			// ClassCastException.
			for (Object c : (List<?>) channels)
				titles.add(((ChannelItem) c).getTitle());
		}
		return titles;
	}

	/** The server's own API (service.example/m/), as another client would call it. */
	public static JSONObject call(String action) throws Exception {
		return new JSONObject(fetch("http://service.example/m/" + action));
	}

	/** The text a GET of url answers. */
	public static String fetch(String url) throws Exception {
		// Reads the whole body before the stream is closed and decodes it as UTF-8; an HTTP error
		// status ends up as an exception thrown to the test.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Waits until the activity asks for another one, and starts that one as the platform would. */
	public static Activity follow(Activity from) {
		final ShadowActivity shadow = shadowOf(from);
		// An array of one element, because the lambda below cannot assign a local variable but has
		// to hand the intent back to this method.
		final Intent[] next = new Intent[1];
		waitFor("an activity started from " + from.getClass().getSimpleName(), () -> {
			// Only peeks while polling, so an intent that shows up is not taken off the queue
			// until the wait is over.
			next[0] = shadow.peekNextStartedActivity();
			return next[0] != null;
		});
		// Now it is taken off the queue, so the next follow on the same activity waits for a new
		// start.
		shadow.getNextStartedActivity();
		try {
			// The class is found from the intent's explicit component; the same intent is then
			// handed to the new activity, so its extras reach it as they would on a device.
			Class<? extends Activity> c = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
			return launch(c, next[0]);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands a finished activity's result back to the one that started it. */
	public static void returnResult(Activity parent, Activity child) {
		// Fails with the child's class name unless the child has called finish, because a result
		// is only final once the child is finishing.
		assertNotNull("finished " + child.getClass().getSimpleName(), child.isFinishing() ? child : null);
		ShadowActivity c = shadowOf(child);
		// A copy of the child's intent with its component set, so that it matches the request the
		// parent made when it started the child for a result.
		Intent request = new Intent(child.getIntent()).setComponent(child.getComponentName());
		shadowOf(parent).receiveResult(request, c.getResultCode(), c.getResultIntent());
		// Runs what onActivityResult posted, such as a reload, before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
