/*
 * Checks the reader's share dialog, whose four entries are indexed 0 to 3. Index 0 posts at once,
 * 1 opens PostTwitter, 2 starts a mail chooser and 3 opens PostWeibo. Posting screens finish with
 * a success toast, or stay open with a failure toast when the server refuses. TwitterApi records
 * the statuses that were posted, and StubServer counts the shares of each URL, so the tests can
 * check what arrived.
 */
package com.velrivik.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.velrivik.android.AppHost;
import com.velrivik.android.R;
import com.velrivik.android.component.twitter.PostTwitter;
import com.velrivik.android.component.weibo.PostWeibo;

import stubserver.StubServer;
import stubserver.TwitterApi;

/** Sharing an article from the reader: the four choices. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Rule
	public final TestRule app = AppHost.rule();

	@Test
	public void twitterPostsTheEditedText() {
		ChannelReadabilityNew reader = Subscribed.firstNewsArticle();
		reader.findViewById(R.id.read_share).performClick();
		AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, choices.getListView().getAdapter().getCount());
		// Entry 1 must carry the twitter label, which is why index 1 is clicked next.
		assertEquals(reader.getString(R.string.twitter), choices.getListView().getAdapter().getItem(1).toString());
		shadowOf(choices).clickOnItem(1);
		final Activity post = AppHost.follow(reader);
		assertTrue(post instanceof PostTwitter);

		EditText message = (EditText) post.findViewById(R.id.twitter_message);
		// The message is prefilled with the article title, a space and its URL.
		assertEquals("City opens new riverside library http://localhost/pages/article1.html", message.getText().toString());
		message.setText("Worth a visit: http://localhost/pages/article1.html");
		post.findViewById(R.id.twitter_post_button).performClick();
		// The wait lasts until the post screen finishes. Only the last recorded status is
		// compared, so statuses posted earlier don't matter.
		AppHost.waitFor("the post", () -> post.isFinishing());
		List<String> posted = TwitterApi.postedStatuses();
		assertEquals("Worth a visit: http://localhost/pages/article1.html", posted.get(posted.size() - 1));
		assertEquals(post.getString(R.string.share_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTweetTheServerRejectsShowsTheFailureAndKeepsTheScreen() {
		// Launched on its own with the same title and url extras the reader passes.
		Intent share = new Intent().putExtra("title", "City opens new riverside library").putExtra("url", "http://localhost/pages/article1.html");
		final PostTwitter post = AppHost.launch(PostTwitter.class, share);
		EditText message = (EditText) post.findViewById(R.id.twitter_message);
		message.setText(""); // the server refuses an empty status
		post.findViewById(R.id.twitter_post_button).performClick();
		// Either outcome ends the wait, so a screen that finishes by mistake fails the asserts
		// below instead of timing out.
		AppHost.waitFor("the post", () -> post.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		assertEquals(post.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());
	}

	@Test
	public void facebookEmailAndWeiboShareAndEachIsReported() {
		String url = "http://localhost/pages/article1.html";
		ChannelReadabilityNew reader = Subscribed.firstNewsArticle();
		choose(reader, 0); // Facebook (stand-in): signs in and posts at once
		assertEquals(reader.getString(R.string.share_successfully), ShadowToast.getTextOfLatestToast());

		choose(reader, 2); // e-mail
		// Mail goes out through the system chooser, whose EXTRA_INTENT holds the message intent.
		// The subject is the app name, a colon and the article title.
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("MiniWeb: City opens new riverside library", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(url));

		choose(reader, 3); // Weibo (stand-in)
		final Activity post = AppHost.follow(reader);
		assertTrue(post instanceof PostWeibo);
		post.findViewById(R.id.twitter_post_button).performClick();
		// Checked without waiting, so the Weibo post must finish within the click.
		assertTrue(post.isFinishing());
		assertEquals(post.getString(R.string.share_successfully), ShadowToast.getTextOfLatestToast());
		// Three shares of this URL are counted, one each for the immediate post, the mail and the
		// Weibo post.
		assertEquals(3, StubServer.shares(url));
	}

	/**
	 * Reopens the share dialog on every call and clicks the entry at option, counting from 0.
	 */
	private static void choose(ChannelReadabilityNew reader, int option) {
		reader.findViewById(R.id.read_share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}
}
