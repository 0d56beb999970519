/*
 * Shared steps that bring a reading test to an open channel or article. Subscriptions go through
 * CommManager, so the server holds them, then the home list is synced and a row tapped. row finds
 * a title among the channels, and only reports it once the list adapter covers that position. open
 * waits on row before tapping, and tap assumes row has already found the title. firstNewsArticle
 * chains these from a new home screen to the reader on the feed's first article.
 */
package com.velrivik.android.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.velrivik.android.AppHost;
import com.velrivik.android.R;
import com.velrivik.android.data.CommManager;

/**
 * The reading tests' way to a channel: the home screen as the app starts it (a guest is made),
 * a subscription through the app's own CommManager calls, then the channel opened from the list.
 */
final class Subscribed {

	static final String NEWS_FEED = "http://localhost/feeds/news.xml";
	static final String NEWS = "Localhost Daily: News";

	private Subscribed() {}

	/** Subscribes to a catalogue channel by ccid. */
	static void addChannel(String ccid) {
		assertTrue(ccid, CommManager.getInstance().addChannel(ccid, ccid).isSuccess());
	}

	/** Subscribes to a feed by its address. */
	static void addRSS(String url) {
		assertTrue(url, CommManager.getInstance().addFeatureChannel(null, null, "gRss", url).isSuccess());
	}

	/**
	 * Syncs the home list from the server, waits until the sync pass has finished the row titled
	 * title (its spinner is gone) and taps it; returns the screen it opens.
	 */
	static Activity open(final ChannelHome home, final String title) {
		home.findViewById(R.id.button_sync).performClick();
		// The row is listed before its sync pass ends, so the wait also needs its refresh spinner
		// gone.
		AppHost.waitFor("the row " + title, () -> row(home, title) >= 0 && !home.channels.get(row(home, title)).isRefreshing());
		return tap(home, title);
	}

	/** Taps the home row titled title; returns the screen it opens. */
	static Activity tap(ChannelHome home, String title) {
		ListView list = (ListView) home.findViewById(R.id.channel_home_list);
		// Channel indexes leave out header views, while list positions count them. With one
		// header, channel 0 sits at position 1.
		int position = row(home, title) + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return AppHost.follow(home);
	}

	/** Index of the channel titled title in the home list, -1 while it is not listed. */
	static int row(ChannelHome home, String title) {
		ListView list = (ListView) home.findViewById(R.id.channel_home_list);
		for (int i = 0; i < home.channels.size(); i++)
			if (home.channels.get(i).getTitle().equals(title))
				return list.getAdapter().getCount() > i + list.getHeaderViewsCount() ? i : -1;
		return -1;
	}

	/** From the home list: the news feed, then its first article in the reader. */
	static ChannelReadabilityNew firstNewsArticle() {
		ChannelHome home = AppHost.home();
		addRSS(NEWS_FEED);
		ChannelRSS rss = (ChannelRSS) open(home, NEWS);
		final ListView list = (ListView) rss.findViewById(R.id.channel_rss_list);
		// The feed serves three items, and the click waits until all of them are listed.
		AppHost.waitFor("the feed's items", () -> ChannelRSSTest.items(list) == 3);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		return (ChannelReadabilityNew) AppHost.follow(rss);
	}
}
