/*
 * A test method that runs the app the way a device would from its launcher icon, and records what
 * it shows. It resolves the launcher intent from the manifest, goes from the splash screen to the
 * home with AppHost.follow, and waits until the channel list has loaded and a user is stored. It
 * then lays out the window and draws it at a fixed size into a PNG, after printing its visible
 * texts and clickable views as an indented tree. If the home finishes itself, it follows to the
 * next screen and records that one as well.
 */
package com.velrivik.android;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velrivik.android.activity.SplashScreen;

/**
 * The app's start: `mvn -q test -Dtest=AppStart` (the plain test run skips it). It starts the
 * replacement server, launches the manifest's launcher activity, follows it to the home screen,
 * prints what the screen shows and saves a screenshot as target/app-start.png; on a first run, the
 * recommended topics that follow too (target/app-start-next.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Has no assertions: it fails only if a wait times out or a cast or lookup fails, and what it
	 * produces is the printed output and the two image files.
	 */
	@Test
	public void start() throws Exception {
		AppHost.startServer();
		// Uses the package manager's launch intent rather than a hand-made one, so the launcher
		// entry declared in the manifest is what gets started.
		Intent launcher = MiniWebApplication.getAppContext().getPackageManager()
				.getLaunchIntentForPackage(MiniWebApplication.getAppContext().getPackageName());
		Activity splash = AppHost.launch(SplashScreen.class, launcher);
		// Waits until the splash screen starts its next activity, and then launches that activity
		// as the home.
		Activity home = AppHost.follow(splash);
		final ListView list = (ListView) home.findViewById(R.id.channel_home_list);
		final View progress = home.findViewById(R.id.loading_progressBar);
		AppHost.waitFor("the channel list", () -> progress.getVisibility() == View.GONE
				&& MiniWebApplication.MyDBHelper.getUser(MiniWebApplication.MyDB) != null);

		show(home, "target/app-start.png");
		// a new account's first load goes on to the recommended topics
		if (home.isFinishing()) {
			Activity topics = AppHost.follow(home);
			final ListView picks = (ListView) topics.findViewById(R.id.first_recommend_list);
			// More than one row is required before the screenshot is taken, so that the picture
			// does not show the list before it has loaded.
			AppHost.waitFor("the topics", () -> picks.getCount() > 1);
			show(topics, "target/app-start-next.png");
		}
	}

	/**
	 * Measures with EXACTLY at 480 by 800 pixels and lays out at that size, so both the image and
	 * the view tree match a fixed screen whatever the emulated display is.
	 */
	private static void show(Activity screen, String file) throws Exception {
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("== " + screen.getClass().getSimpleName());
		print(root, "");
		// The bitmap has the same 480 by 800 pixels as the layout. Drawing into it only produces
		// real pixels because the class runs in native graphics mode.
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File out = new File(file);
		try (FileOutputStream os = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
	}

	/**
	 * Prints the view tree depth-first. Each view gives at most one line: its text if it is a
	 * TextView with text (buttons tagged "[button]"), otherwise its resource name if it has an id
	 * and is clickable.
	 */
	private static void print(View v, String indent) {
		// Returning here also skips every child, so nothing inside a hidden or GONE container is
		// printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + (v instanceof Button ? "[button] " : "") + ((TextView) v).getText());
		else if (v.getId() != View.NO_ID && v.isClickable())
			System.out.println(indent + "[" + v.getResources().getResourceEntryName(v.getId()) + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), v instanceof ListView ? indent + "  row: " : indent);
	}
}
