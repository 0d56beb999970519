/*
 * Robolectric tests cover importing feeds through GoogleReaderLogin and GoogleReaderList, which
 * are reached from the first row of the channel catalogue. Before each test, openLogin walks from
 * the home to AddChannelCategory to the login and keeps all three screens in fields for reuse. The
 * tests sign in and list an account's subscriptions. One adds a feed and returns through the
 * catalogue to the home, where only that feed is subscribed. Another switches to a second account
 * whose list differs. The last shows that a wrong password leaves the login open and stores no
 * account.
 */
package com.velrivik.android.activity;

import static com.velrivik.android.AppHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.widget.ListView;
import android.widget.TextView;

import com.velrivik.android.AppHost;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.data.type.ChannelDescriptionItem;

/** Importing feeds from Google Reader (the replacement's account reader@example.com), from the catalogue's header row. */
@RunWith(RobolectricTestRunner.class)
public class GoogleReaderTest {

	@Rule
	public final TestRule app = AppHost.rule();
	/**
	 * These screens are kept so that the back steps can return results to them, and a switch of
	 * account can replace login.
	 */
	private ChannelHome home;
	private AddChannelCategory catalogue;
	private GoogleReaderLogin login;

	@Before
	public void openLogin() {
		home = AppHost.home();
		home.findViewById(R.id.channel_home_button_add).performClick();
		catalogue = (AddChannelCategory) AppHost.follow(home);
		ListView categories = (ListView) catalogue.findViewById(R.id.add_category_list);
		// Waits for more than one row; the click at position 0 is then the header row, which opens
		// the login.
		AppHost.waitFor("the categories", () -> categories.getCount() > 1);
		categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
		login = (GoogleReaderLogin) AppHost.follow(catalogue);
	}

	@Test
	public void listsTheSubscriptionsAndImportsAFeed() {
		signIn("reader-demo");
		GoogleReaderList reader = (GoogleReaderList) AppHost.follow(login);
		ListView list = (ListView) reader.findViewById(R.id.add_channel_list);
		AppHost.waitFor("the subscriptions", () -> titles(list).size() == 3);
		// titles leaves out the first row, so the three titles are list positions 1 to 3, with
		// Sports at 3.
		assertEquals(List.of("Localhost Daily: News", "Localhost Daily: Tech", "Localhost Daily: Sports"), titles(list));

		ChannelDescriptionItem sports = (ChannelDescriptionItem) list.getItemAtPosition(3);
		// The row's add icon is clicked, not the row itself. The item fetched above is the object
		// whose flags are then polled.
		list.getAdapter().getView(3, null, list).findViewById(R.id.channel_add_icon).performClick();
		// Both flags are needed: added could already read 1 while the import is still processing.
		AppHost.waitFor("the import", () -> sports.getAdded() == 1 && !sports.isProcessing());

		reader.findViewById(R.id.add_channel_back).performClick();
		catalogue.findViewById(R.id.add_channel_category_button_back).performClick();
		// The catalogue's result goes back to the home, which then reloads and lists only the
		// imported feed.
		AppHost.returnResult(home, catalogue);
		assertEquals(List.of("Localhost Daily: Sports"), titles(AppHost.loaded(home).channels));
	}

	/** Switch account: at once, without refresh, the list of the other account of the replacement's data file. */
	@Test
	public void anotherAccountListsItsOwnFeeds() {
		signIn("reader-demo");
		GoogleReaderList first = (GoogleReaderList) AppHost.follow(login);
		AppHost.waitFor("the first account's list", () -> titles((ListView) first.findViewById(R.id.add_channel_list)).size() == 3);
		first.findViewById(R.id.switch_account_btn).performClick();
		login = (GoogleReaderLogin) AppHost.follow(first);
		signIn("sports@example.com", "sports-demo");
		GoogleReaderList reader = (GoogleReaderList) AppHost.follow(login);
		ListView list = (ListView) reader.findViewById(R.id.add_channel_list);
		// A count of 1, against 3 for the first account, shows that the list was built for the new
		// account rather than kept.
		AppHost.waitFor("the subscriptions", () -> titles(list).size() == 1);
		assertEquals(List.of("Localhost Daily: Sports"), titles(list));
	}

	@Test
	public void aWrongPasswordIsRefused() {
		signIn("not-the-password");
		AppHost.waitFor("the refusal", () -> login.getString(R.string.auth_fail).equals(ShadowToast.getTextOfLatestToast()));
		// A refusal leaves the login on screen, starts no activity and stores no account.
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).peekNextStartedActivity());
		assertNull(MiniWebApplication.getGoogleReaderAccount());
	}

	/**
	 * Signs in as the default account with the given password, so each test only varies the
	 * password.
	 */
	private void signIn(String password) {
		signIn("reader@example.com", password);
	}

	private void signIn(String email, String password) {
		((TextView) login.findViewById(R.id.username)).setText(email);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}
}
