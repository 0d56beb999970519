package com.velrivik.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.velrivik.android.AppHost;
import com.velrivik.android.R;
import com.velrivik.android.component.twitter.PostTwitter;

import stubserver.StubServer;
import stubserver.TwitterApi;

/** Sharing an article from the reader: the four choices. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Before
	public void server() {
		AppHost.startServer();
		StubServer.reset();
	}

	@Test
	public void twitterPostsTheEditedText() {
		ChannelReadabilityNew reader = Subscribed.firstNewsArticle();
		reader.findViewById(R.id.read_share).performClick();
		AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, choices.getListView().getAdapter().getCount());
		assertEquals(reader.getString(R.string.twitter), choices.getListView().getAdapter().getItem(1).toString());
		shadowOf(choices).clickOnItem(1);
		final Activity post = AppHost.follow(reader);
		assertTrue(post instanceof PostTwitter);

		EditText message = (EditText) post.findViewById(R.id.twitter_message);
		assertEquals("City opens new riverside library http://localhost/pages/article1.html", message.getText().toString());
		message.setText("Worth a visit: http://localhost/pages/article1.html");
		post.findViewById(R.id.twitter_post_button).performClick();
		AppHost.waitFor("the post", () -> post.isFinishing());
		List<String> posted = TwitterApi.postedStatuses();
		assertEquals("Worth a visit: http://localhost/pages/article1.html", posted.get(posted.size() - 1));
		assertEquals(post.getString(R.string.share_successfully), ShadowToast.getTextOfLatestToast());
	}
}
