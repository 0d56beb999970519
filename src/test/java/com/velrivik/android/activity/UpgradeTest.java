/*
 * Covers the Upgrade screen, reached from the settings of a signed-in reader, and the VAS and
 * invitation screens it leads to. Each test signs a fresh account in through signedIn, then opens
 * Upgrade, and calls answered() after steps that talk to the server, before reading views. The VAS
 * flow runs in a fixed order: ask for a code for an account, read back the code the server
 * recorded, then submit. The server grants the upgrade only once it has the account marked paid.
 * The VAS result is passed back to Upgrade by hand, and Upgrade then finishes with that same
 * result.
 */
package com.velrivik.android.activity;

import static com.velrivik.android.AppHost.*;
import static com.velrivik.android.activity.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrivik.android.AppHost;
import com.velrivik.android.R;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.util.Md5;

import stubserver.StubServer;

/** Upgrade from the settings: the VAS subscription and invitations for unlimited channels. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	@Rule
	public final TestRule app = AppHost.rule();

	/** The Upgrade screen of a signed-in reader. */
	private static Upgrade upgrade(ChannelHome home) throws Exception {
		Setting setting = settings(home);
		tap(setting, "Upgrade");
		return (Upgrade) AppHost.follow(setting);
	}

	private static ChannelHome signedIn() throws Exception {
		account("reader@example.com", "secret");
		ChannelHome home = home();
		signIn(home, "reader@example.com", "secret");
		return home;
	}

	@Test
	public void theVasUpgradeIsRefusedUntilPaid() throws Exception {
		ChannelHome home = signedIn();
		Upgrade upgrade = upgrade(home);
		upgrade.findViewById(R.id.vas).performClick();
		final VASSubscription vas = (VASSubscription) AppHost.follow(upgrade);
		answered();
		assertTrue(((TextView) vas.findViewById(R.id.description)).getText().toString().startsWith("Value-added service"));

		type(vas, R.id.upgrade_account, "reader@example.com");
		vas.findViewById(R.id.upgrade_button_get_code).performClick();
		answered();
		assertEquals("A verification code has been sent by email to reader@example.com. Please enter it in step 2.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		type(vas, R.id.upgrade_vericode, StubServer.verificationCode("reader@example.com"));
		// Kept as a Runnable so the same submit can run twice, once before payment and once after.
		Runnable submit = () -> {
			vas.findViewById(R.id.upgrade_button_upgrade).performClick();
			answered();
		};
		// Before payment the submit is refused with a toast naming the account, and the screen
		// stays open.
		assertEquals("No payment has been received for reader@example.com yet", toast(submit));
		assertFalse(vas.isFinishing());

		StubServer.markPaid("reader@example.com");
		submit.run();
		assertEquals("Your account has been upgraded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		assertTrue(vas.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(vas).getResultCode());
		// A granted upgrade also flags the home screen as updated.
		assertTrue(home.isUpdated);
		// Robolectric does not deliver the VAS result to Upgrade by itself. Once it is delivered,
		// Upgrade must also finish with RESULT_OK.
		AppHost.returnResult(upgrade, vas);
		assertTrue("the upgrade is handed on to the settings", upgrade.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
	}

	@Test
	public void inviteFriendShowsItsLink() throws Exception {
		Upgrade upgrade = upgrade(signedIn());
		upgrade.findViewById(R.id.unlimit_channel).performClick();
		InviteFriend invite = (InviteFriend) AppHost.follow(upgrade);
		answered();
		invite.findViewById(R.id.send_invitation_btn).performClick();
		Intent mail = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Join me on MiniWeb", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// (?s) lets .* cross line breaks, so the link may sit anywhere in a multi-line body. Its
		// code must be one or more word characters.
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
				.matches("(?s).*http://service\\.example/m/invite\\.action\\?code=\\w+.*"));
	}

	/** A VAS subscriber's next login: no channel limit, so no invitations, and no second VAS. */
	@Test
	public void upgradeFollowsThePremiumStatus() throws Exception {
		final ChannelHome home = signedIn();
		Upgrade upgrade = upgrade(home);
		assertEquals(View.VISIBLE, upgrade.findViewById(R.id.unlimit_channel).getVisibility());
		assertTrue(upgrade.findViewById(R.id.vas).isEnabled());

		// The account is upgraded directly on the server, with its own login token and the
		// password sent as the MD5 of its bytes. The app only learns of it through a later sync.
		String token = call("loginS.action?userCode=reader@example.com&password="
				+ Md5.getMD5("secret".getBytes())).getString("token");
		// The code is requested for the info value 12345678, so it is read back under that key,
		// not under the e-mail.
		call("sendVerificationCode.action?info=12345678&requestID=" + token);
		StubServer.markPaid("reader@example.com");
		call("upgradeAccount.action?code=" + StubServer.verificationCode("12345678") + "&requestID=" + token);
		// Emptying the app's request ID makes the sync below the new login that the method comment
		// speaks of.
		CommManager.setRequestId("");
		reload(home, () -> home.findViewById(R.id.button_sync).performClick());

		upgrade = upgrade(home);
		// For a premium account, the invitation entry is hidden and the VAS entry is disabled.
		assertEquals(View.GONE, upgrade.findViewById(R.id.unlimit_channel).getVisibility());
		assertFalse(upgrade.findViewById(R.id.vas).isEnabled());
	}

	@Test
	public void vasTermsOpenWithTheirText() throws Exception {
		Upgrade upgrade = upgrade(signedIn());
		upgrade.findViewById(R.id.vas).performClick();
		VASSubscription vas = (VASSubscription) AppHost.follow(upgrade);
		vas.findViewById(R.id.tc).performClick();
		WebView page = (WebView) AppHost.follow(vas).findViewById(R.id.channel_open_on_web_webview);
		// The WebView does not render under Robolectric, so the page at its last loaded URL is
		// fetched and its heading checked.
		assertTrue(fetch(shadowOf(page).getLastLoadedUrl()).contains("<h1>Value-added Service: Terms and Conditions</h1>"));
	}

	/** The checks before a code is asked for or sent. */
	@Test
	public void vasRefusesWhatItCannotSend() throws Exception {
		Upgrade upgrade = upgrade(signedIn());
		upgrade.findViewById(R.id.vas).performClick();
		final VASSubscription vas = (VASSubscription) AppHost.follow(upgrade);
		answered();
		// "reader" is neither an e-mail address nor a phone number. "12a" has a letter, and it is
		// refused even though no code was ever asked for.
		type(vas, R.id.upgrade_account, "reader");
		assertEquals("Please enter a valid email address or phone number.",
				toast(() -> vas.findViewById(R.id.upgrade_button_get_code).performClick()));
		type(vas, R.id.upgrade_vericode, "12a");
		assertEquals("Please enter the verification code you received (digits only).",
				toast(() -> vas.findViewById(R.id.upgrade_button_upgrade).performClick()));
	}
}
