/*
 * One Robolectric test covers an account's first login. ChannelHome finishes itself and starts
 * FirstTimeRecommend. Tapping topics there and pressing Done starts a home whose channel list
 * holds the channels of the picked topics, and that home starts nothing further.
 */
package com.velrivik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.ListView;

import com.velrivik.android.AppHost;
import com.velrivik.android.R;
import com.velrivik.android.data.type.CategoryItem;

import stubserver.StubServer;

/** The recommended topics that an account's first login offers in place of the home. */
@RunWith(RobolectricTestRunner.class)
public class FirstTimeRecommendTest {

	@Rule
	public final TestRule app = AppHost.rule();

	@Test
	public void firstLoginOffersTheTopicsAndDoneCommitsThePick() {
		StubServer.addCatalogueChannels("Slow Food", 1); // a topic name the request must encode
		ChannelHome first = AppHost.launch(ChannelHome.class, new Intent());
		// A first login does not stay on the home: it starts the topics screen, which follow
		// returns.
		FirstTimeRecommend topics = (FirstTimeRecommend) AppHost.follow(first);
		assertTrue(first.isFinishing());

		final ListView list = (ListView) topics.findViewById(R.id.first_recommend_list);
		// More than 1 because row 0 is a header, so the topics have only arrived once the count
		// passes it.
		AppHost.waitFor("the topics", () -> list.getCount() > 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // the header picks nothing
		// Starts at 1 to skip the header, then taps each row whose English name is either topic;
		// the cast assumes every row after the header is a CategoryItem.
		for (int i = 1; i < list.getCount(); i++)
			if (((CategoryItem) list.getItemAtPosition(i)).getEnglishName().matches("Technology|Slow Food"))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		topics.findViewById(R.id.first_recommend_button_done).performClick();

		ChannelHome home = AppHost.loaded((ChannelHome) AppHost.follow(topics));
		// The two channels of Technology come first, and "Slow Food 1" is the single catalogue
		// channel added at the start.
		assertEquals(List.of("Localhost Daily: Tech", "Tech story (clip)", "Slow Food 1"), AppHost.titles(home.channels));
		// offered once: the home that Done opens stays
		assertNull(shadowOf(home).peekNextStartedActivity());
	}
}
