/*
 * JUnit tests of the account screens that start from a fresh home, reach the forms through the
 * settings and check the outcome in three places: the home's channel list, MiniWebApplication's
 * user state, and the stub server's API, called directly. The AccountSteps helpers do the
 * navigation. AppHost.rule gives each test an emptied server and closes the screens afterwards, so
 * accounts and channels made in one test do not carry over. Accounts that a test needs are made on
 * the server with account before the app signs in.
 */
package com.velrivik.android.activity;

import static com.velrivik.android.AppHost.*;
import static com.velrivik.android.activity.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.AsyncTask;
import android.view.View;

import com.velrivik.android.AppHost;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.util.Md5;

/** Sign in, sign up, Facebook, forgotten and changed passwords, from the home screen's settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Per test: the stub server is started and emptied before, and every activity is closed after.
	 */
	@Rule
	public final TestRule app = AppHost.rule();

	/** A home screen whose guest has subscribed to News. */
	private static ChannelHome guestWithNews() throws Exception {
		final ChannelHome home = home();
		// Adds the channel under the guest's current request id directly on the server, as if it
		// had been added elsewhere; only the sync below brings it into the app.
		call("addChannel.action?ccid=c101&requestID=" + CommManager.getRequestId());
		reload(home, () -> home.findViewById(R.id.button_sync).performClick());
		assertEquals(Arrays.asList("Localhost Daily: News"), titles(home.channels));
		return home;
	}

	@Test
	public void signInReplacesTheGuestsChannels() throws Exception {
		account("reader@example.com", "secret", "c102");
		ChannelHome home = guestWithNews();
		signIn(home, "reader@example.com", "secret");
		// The account's channel replaces the guest's News, instead of being added to it.
		assertEquals(Arrays.asList("Localhost Daily: Tech"), titles(home.channels));
		assertFalse(MiniWebApplication.isGuest());
		assertEquals("reader@example.com", MiniWebApplication.getUserName());
	}

	/** The device turns while the sign-in is sent: the screen that replaces SignIn takes the result. */
	@Test
	public void signInThatOutlivesARotationClosesTheNewScreen() throws Exception {
		account("reader@example.com", "secret");
		Setting setting = settings(home());
		tap(setting, "MiniWeb Account");
		final SignIn signIn = (SignIn) AppHost.follow(setting);
		type(signIn, R.id.username_info, "reader@example.com");
		type(signIn, R.id.password_info, "secret");
		final CountDownLatch turned = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so this blocked task holds the sign-in task in
		// the queue until the latch is released after the recreate.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { // the sign-in task queues behind this until the turn
			try {
				turned.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		signIn.findViewById(R.id.signin_button_signin).performClick();
		yes();
		signIn.recreate();
		// SignIn.home points at the screen that was created last; the wait ends once recreate has
		// built a new instance that has taken over that field.
		AppHost.waitFor("the new screen", () -> SignIn.home != null && SignIn.home != signIn);
		final SignIn again = SignIn.home;
		// Releasing the latch lets the queued sign-in run, and its result has to finish the new
		// screen, not the destroyed one.
		turned.countDown();
		AppHost.waitFor("sign-in", again::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertFalse(MiniWebApplication.isGuest());
	}

	@Test
	public void signUpKeepsTheGuestsChannels() throws Exception {
		final ChannelHome home = guestWithNews();
		final Setting setting = settings(home);
		tap(setting, "MiniWeb Account");
		final SignIn signIn = (SignIn) AppHost.follow(setting);
		signIn.findViewById(R.id.signin_button_signup).performClick();
		SignUp signUp = (SignUp) AppHost.follow(signIn);
		signUp.findViewById(R.id.agree_tc).performClick();
		// The terms link starts a browser screen whose "url" extra is checked; it is left open and
		// later closed by the rule.
		assertEquals("http://app.example/m/terms.jsp", AppHost.follow(signUp).getIntent().getStringExtra("url"));
		type(signUp, R.id.username, "new@example.com");
		type(signUp, R.id.password, "pw");
		type(signUp, R.id.pwd_confirm, "pw");
		signUp.findViewById(R.id.signup_back_to_signin_button_submit).performClick();
		AppHost.waitFor("sign-up", signUp::isFinishing);
		AppHost.returnResult(signIn, signUp);
		AppHost.returnResult(setting, signIn);
		reload(home, () -> AppHost.returnResult(home, setting));

		// Unlike sign-in, the guest's News channel is still there after the new account is made.
		assertEquals(Arrays.asList("Localhost Daily: News"), titles(home.channels));
		assertEquals("new@example.com", MiniWebApplication.getUserName());
		assertFalse(MiniWebApplication.isGuest());
	}

	/** From SignIn, also after a visit to SignUp, whose button takes the Facebook listener over. */
	@Test
	public void facebookSignsInTheStandInUser() throws Exception {
		final ChannelHome home = home();
		final Setting setting = settings(home);
		tap(setting, "MiniWeb Account");
		final SignIn signIn = (SignIn) AppHost.follow(setting);
		signIn.findViewById(R.id.signin_button_signup).performClick();
		SignUp signUp = (SignUp) AppHost.follow(signIn);
		signUp.findViewById(R.id.signup_back_to_signin_button_back).performClick();
		AppHost.returnResult(signIn, signUp);
		// returnResult does not resume SignIn, so onResume is called here by hand before its
		// button is used again.
		new Instrumentation().callActivityOnResume(signIn); // back on top, as the platform resumes it

		signIn.findViewById(R.id.signin_button_facebook).performClick();
		AppHost.waitFor("Facebook sign-in", signIn::isFinishing);
		AppHost.returnResult(setting, signIn);
		reload(home, () -> AppHost.returnResult(home, setting));

		assertEquals("Stand-in User", MiniWebApplication.getUserName());
		assertFalse(MiniWebApplication.isGuest());
		// The Facebook id is read from the stored user, so it has to have been saved to the
		// database, not only shown.
		assertEquals("100000000000001", MiniWebApplication.MyDBHelper.getUser(MiniWebApplication.MyDB).getFacebookId());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() throws Exception {
		account("reader@example.com", "secret");
		ChannelHome home = home();
		Setting setting = settings(home);
		tap(setting, "MiniWeb Account");
		final SignIn signIn = (SignIn) AppHost.follow(setting);
		type(signIn, R.id.username_info, "reader@example.com");
		type(signIn, R.id.password_info, "wrong");
		// The confirm dialog comes before the request, so yes() runs inside the action whose toast
		// is awaited.
		assertEquals("Invaild user code or password", toast(() -> {
			signIn.findViewById(R.id.signin_button_signin).performClick();
			yes();
		}));
		// After a failed sign-in the form stays open and the app is still the guest.
		assertFalse(signIn.isFinishing());
		assertTrue(MiniWebApplication.isGuest());
	}

	@Test
	public void aForgottenPasswordIsReplaced() throws Exception {
		account("reader@example.com", "secret");
		ChannelHome home = home();
		Setting setting = settings(home);
		tap(setting, "MiniWeb Account");
		SignIn signIn = (SignIn) AppHost.follow(setting);
		signIn.findViewById(R.id.signin_button_forgetpassword).performClick();
		final ForgetPassword forget = (ForgetPassword) AppHost.follow(signIn);
		type(forget, R.id.username_info, "nobody@example.com");
		// An unknown address is refused with the server's message, and nothing is reset.
		assertEquals("No account nobody@example.com", toast(() -> forget.findViewById(R.id.forgetpassword_button_submit).performClick()));
		type(forget, R.id.username_info, "reader@example.com");
		forget.findViewById(R.id.forgetpassword_button_submit).performClick();
		// The screen hides its progress bar once the server has answered the submit.
		AppHost.waitFor("the answer", () -> forget.findViewById(R.id.loading_progressBar).getVisibility() != View.VISIBLE);
		assertEquals("A new password has been sent to your account.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The server answers "0" for the old password, which shows it was really replaced.
		assertEquals("0", call("loginS.action?userCode=reader@example.com&password="
				+ Md5.getMD5("secret".getBytes())).getString("confirm"));
	}

	@Test
	public void changePasswordLetsTheNextLoginUseTheNewOne() throws Exception {
		account("reader@example.com", "secret", "c102");
		final ChannelHome home = home();
		signIn(home, "reader@example.com", "secret");
		Setting setting = settings(home);
		tap(setting, "Change Password");
		final ChangePassword change = (ChangePassword) AppHost.follow(setting);
		type(change, R.id.change_psd_old, "wrong");
		type(change, R.id.change_psd_new, "newer");
		type(change, R.id.change_psd_new_2, "newer");
		assertEquals(change.getString(R.string.change_password_fail),
				toast(() -> change.findViewById(R.id.change_psd_submit).performClick()));
		// A failed change must leave the stored password as the MD5 of the old one.
		assertEquals("nothing stored", Md5.getMD5("secret".getBytes()), MiniWebApplication.MyDBHelper.getUser(MiniWebApplication.MyDB).getPassword());
		type(change, R.id.change_psd_old, "secret");
		assertEquals("Your password has been changed.",
				toast(() -> change.findViewById(R.id.change_psd_submit).performClick()));
		assertTrue(change.isFinishing());

		// the session ends; the next load signs in again with the stored password
		String before = CommManager.getRequestId();
		// An empty request id stands for an ended session, so the next load has to sign in again
		// with the stored user and password.
		CommManager.setRequestId("");
		reload(home, () -> home.findViewById(R.id.button_sync).performClick());
		assertNotEquals("", CommManager.getRequestId());
		// A new id, different from the one before, shows that a new sign-in happened and did not
		// reuse the old session.
		assertNotEquals(before, CommManager.getRequestId());
		assertEquals(Arrays.asList("Localhost Daily: Tech"), titles(home.channels));
		// "1" for the new password shows that the server took the change, not only the app.
		assertEquals("1", call("loginS.action?userCode=reader@example.com&password="
				+ Md5.getMD5("newer".getBytes())).getString("confirm"));
	}

	/** The checks before anything is sent: empty fields, an invalid e-mail, passwords that differ. */
	@Test
	public void formsRefuseWhatTheyCannotSend() throws Exception {
		ChannelHome home = home();
		Setting setting = settings(home);
		tap(setting, "MiniWeb Account");
		final SignIn signIn = (SignIn) AppHost.follow(setting);
		type(signIn, R.id.username_info, "reader@example.com");
		// Only the user name is filled in, so the empty password is refused before anything is
		// sent.
		assertEquals("Please fill in every field.",
				toast(() -> signIn.findViewById(R.id.signin_button_signin).performClick()));

		signIn.findViewById(R.id.signin_button_signup).performClick();
		final SignUp signUp = (SignUp) AppHost.follow(signIn);
		Runnable submit = () -> signUp.findViewById(R.id.signup_back_to_signin_button_submit).performClick();
		type(signUp, R.id.username, "reader@example.com");
		type(signUp, R.id.password, "pw");
		assertEquals("Please fill in every field.", toast(submit));
		type(signUp, R.id.pwd_confirm, "pw2");
		// The fields are now full but the two passwords differ, which is the next check to fail.
		assertEquals("The two passwords do not match.", toast(submit));
		type(signUp, R.id.pwd_confirm, "pw");
		type(signUp, R.id.username, "reader");
		// With matching passwords, a name that is not an e-mail address fails last.
		assertEquals("Please use a valid email address as your account.", toast(submit));
		assertFalse(signUp.isFinishing());

		signIn.findViewById(R.id.signin_button_forgetpassword).performClick();
		final ForgetPassword forget = (ForgetPassword) AppHost.follow(signIn);
		type(forget, R.id.username_info, "reader");
		assertEquals("Please enter a valid email address or phone number.",
				toast(() -> forget.findViewById(R.id.forgetpassword_button_submit).performClick()));
		// No check has sent anything, so the app is still the guest.
		assertTrue(MiniWebApplication.isGuest());
	}
}
