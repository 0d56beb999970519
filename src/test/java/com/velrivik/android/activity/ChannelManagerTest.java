/*
 * Opens the channel manager from a new account's home, moves one row and removes another with
 * simulated touch drags, and checks that the home's reloaded list reflects both changes stored on
 * the server. homeWith builds the account through the first-login topic picker. drag and centre
 * lay the whole window out at a fixed 480 by 800 before reading row bounds, because the touch
 * coordinates depend on real view positions.
 */
package com.velrivik.android.activity;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.velrivik.android.AppHost;
import com.velrivik.android.R;
import com.velrivik.android.data.type.CategoryItem;

/** Managing the subscribed channels: drag a row's handle to move it, drag it out of the list to remove it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

	@Rule
	public final TestRule app = AppHost.rule();

	@Test
	public void dragReordersAndDragOutRemovesOnTheServer() {
		ChannelHome home = homeWith("News", "Technology");
		// Each picked topic adds a feed and a clip, and they appear in this order.
		assertEquals(List.of("Localhost Daily: News", "Riverside library (clip)", "Localhost Daily: Tech", "Tech story (clip)"), AppHost.titles(home.channels));
		home.findViewById(R.id.channel_home_button_edit).performClick();
		home.findViewById(R.id.edit_menu_button_manage).performClick();
		ChannelManager manager = (ChannelManager) AppHost.follow(home);
		ListView list = manager.getListView();
		View progress = manager.findViewById(R.id.loading_progressBar);

		// Dropping row 0 at row 2's centre moves the news feed below the next two rows.
		drag(list, 0, centre(list, 2));
		AppHost.waitFor("the reorder", () -> progress.getVisibility() == View.GONE);
		// A y of -40 lies above the list's top, and dropping there removes row 3, the tech clip.
		drag(list, 3, -40);
		AppHost.waitFor("the removal", () -> list.getCount() == 3);

		manager.findViewById(R.id.edit_back).performClick();
		// Returning the manager's result to the home makes the home reload its list.
		AppHost.returnResult(home, manager);
		assertEquals(List.of("Riverside library (clip)", "Localhost Daily: Tech", "Localhost Daily: News"), AppHost.titles(AppHost.loaded(home).channels));
	}

	/** A new account's home with the channels of the topics picked at its first login. */
	private static ChannelHome homeWith(String... topics) {
		FirstTimeRecommend picker = (FirstTimeRecommend) AppHost.follow(AppHost.launch(ChannelHome.class, new Intent()));
		ListView list = (ListView) picker.findViewById(R.id.first_recommend_list);
		AppHost.waitFor("the topics", () -> list.getCount() > 1);
		// Starts at 1 to skip the picker list's first row, and clicks each topic whose English
		// name was asked for.
		for (int i = 1; i < list.getCount(); i++)
			if (List.of(topics).contains(((CategoryItem) list.getItemAtPosition(i)).getEnglishName()))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		picker.findViewById(R.id.first_recommend_button_done).performClick();
		return AppHost.loaded((ChannelHome) AppHost.follow(picker));
	}

	/** Presses the row's drag handle, moves the finger to y and lifts it there. */
	private static void drag(ListView list, int row, int y) {
		layout(list);
		View handle = list.getChildAt(row).findViewById(R.id.move_icon);
		// x is the centre of the handle, which the drag assumes sits at the row's right edge.
		int x = list.getWidth() - handle.getWidth() / 2;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, centre(list, row), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static int centre(ListView list, int row) {
		layout(list);
		View child = list.getChildAt(row);
		// For example, a row from 100 to 180 gives 140.
		return (child.getTop() + child.getBottom()) / 2;
	}

	private static void layout(ListView list) {
		View root = list.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}
}
