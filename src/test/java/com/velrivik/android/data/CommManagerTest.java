package com.velrivik.android.data;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.velrivik.android.AppHost;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.MashupType;
import com.velrivik.android.data.type.RSSItem;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.type.User;
import com.velrivik.android.data.util.Md5;

import stubserver.StubServer;

/** The protocol rules the jobs rest on, through CommManager as the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class CommManagerTest {

	@Rule
	public final TestRule app = AppHost.rule();

	private final CommManager comm = CommManager.getInstance();
	private final String password = Md5.getMD5("secret".getBytes());

	@Before
	public void signUp() {
		assertTrue(comm.registerS("reader@example.com", password, false).isSuccess());
		User user = new User();
		user.setUserName("reader@example.com");
		user.setPassword(password);
		user.setFacebookId("");
		MiniWebApplication.MyDBHelper.replaceUser(MiniWebApplication.MyDB, user);
	}

	@Test
	public void loginsAndAnExpiredRequestIdThatIsRenewedByLoggingInAgain() {
		ResponseData wrong = comm.loginS("reader@example.com", Md5.getMD5("guess".getBytes()));
		assertFalse(wrong.isSuccess());
		assertTrue(wrong.getErrorMessage().contains("Invaild user code or password"));

		assertTrue(comm.loginS("reader@example.com", password).isSuccess());
		String first = CommManager.getRequestId();
		StubServer.reset();
		assertTrue(comm.registerS("reader@example.com", password, false).isSuccess());
		CommManager.setRequestId(first);

		// the server no longer knows the id: the stored user logs in again and the call is retried
		ResponseData list = comm.retrieveChannelList();
		assertTrue(list.getErrorMessage(), list.isSuccess());
		assertNotEquals(first, CommManager.getRequestId());
	}

	@Test
	public void anAddedFeedsItemsAsRetrieveRssListParsesThem() {
		ResponseData added = comm.addFeatureChannel("Localhost news", "", "gRss", "http://localhost/feeds/news.xml");
		assertTrue(added.getErrorMessage(), added.isSuccess());

		ArrayList<ChannelItem> channels = (ArrayList<ChannelItem>) comm.retrieveChannelList().getResponse();
		assertEquals(1, channels.size());
		ChannelItem channel = channels.get(0);
		assertEquals(MashupType.RSS, channel.getMashType());
		assertEquals("http://localhost/feeds/news.xml", channel.getUrl());

		ResponseData rss = comm.retrieveRSSList(channel.getId());
		assertTrue(rss.getErrorMessage(), rss.isSuccess());
		ArrayList<RSSItem> items = (ArrayList<RSSItem>) rss.getResponse();
		assertEquals(3, items.size());
		assertTrue(items.get(0).getLink().startsWith("http://localhost/pages/"));
		assertTrue(items.get(0).getUpdateTime().compareTo(items.get(2).getUpdateTime()) > 0);
		assertNotNull(MiniWebApplication.MyDBHelper.getChannelAdByCcid(MiniWebApplication.MyDB, channel.getCCID()));
	}
}
