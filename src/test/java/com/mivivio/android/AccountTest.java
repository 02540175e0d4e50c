/*
 * Robolectric tests that drive the login, account settings and wallet-prompt screens against
 * AccountsApi, which TestSupport resets before each test. Each test gets a fresh account whose
 * password is "secret". Most tests store that account as signed in and then open Account from
 * Home's button. Screens are built from the intents the app started, because Robolectric does not
 * launch them itself. After each click, waitFor runs the main looper until the background
 * request's result appears in a view, a dialog, the stored UserData or AccountsApi's own records.
 */
package com.mivivio.android;

import static com.mivivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.TestSupport;
import com.mivivio.cdot.bustang.HomeActivity;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.models.UserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AccountsApi;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static final String EMAIL = "rider@example.com";
	/**
	 * New for each test, because setUp adds the account again after the servers are emptied.
	 */
	private String accountId;

	@Before
	public void setUp() {
		TestSupport.startStandIns();
		accountId = AccountsApi.addAccount(EMAIL, "secret", "Rider", "One", true);
	}

	private static UserData user() {
		return StoredData.getInstance(RuntimeEnvironment.getApplication()).getUserData();
	}

	/** Stores the account as signed in with a token the API accepts (emailVerified left false). */
	private void signIn() {
		TestSupport.signIn(accountId, EMAIL, AccountsApi.issueAuthToken(accountId));
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a new LoginActivity from the given intent, or from a default one when callers pass
	 * null. It fills both fields and clicks login, so the request may still be running when it
	 * returns.
	 */
	private static LoginActivity login(Intent intent, String email, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		type(activity, R.id.login_email_edit, email);
		type(activity, R.id.login_password_edit, password);
		activity.findViewById(R.id.login_button).performClick();
		return activity;
	}

	/**
	 * String.valueOf on a null message gives "null". Callers therefore compare with equals on the
	 * expected text instead of checking for null.
	 */
	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Opens Account from Home's account button and waits for its token check. */
	private static AccountSettingsActivity openAccount(HomeActivity home) {
		home.findViewById(R.id.login).performClick();
		// The intent started by Home's click is built into a real activity here.
		AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// signIn stored emailVerified as false, so this label text can only come from the check's
		// answer.
		waitFor(() -> text(activity, R.id.email_verified).equals(activity.getString(R.string.email_verified)));
		return activity;
	}

	@Test
	public void loginWithTheRightPasswordSignsHomeInAndAWrongOneShowsTheError() {
		// setup() runs Home through create, start and resume, so its button can be clicked at
		// once.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().findViewById(R.id.login).performClick();
		Intent intent = shadowOf(home.get()).getNextStartedActivity();

		// With an empty password, no progress dialog fragment exists once the looper has gone
		// idle, which shows that no request was sent.
		LoginActivity empty = login(intent, EMAIL, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(empty.getFragmentManager().findFragmentByTag("progressDialog"));

		// The same intent is reused: each call builds a separate LoginActivity.
		login(intent, EMAIL, "wrong");
		waitFor(() -> "Invalid email or password.".equals(dialogMessage()));
		assertFalse(user().isLoggedIn());

		// Added before the correct login, so that login must also load the account's single token
		// into RuntimeData.
		AccountsApi.addPaymentToken(accountId, "tt-1", "VISA", "4242", true, 1, 2, 0);
		LoginActivity right = login(intent, EMAIL, "secret");
		// A finishing LoginActivity marks a successful login.
		waitFor(right::isFinishing);
		UserData user = user();
		assertTrue(user.isLoggedIn());
		assertEquals(accountId, user.getAccountId());
		assertEquals("One", user.getLastName());
		assertTrue(user.isEmailVerified());
		// The stored token must be one that AccountsApi actually issued for the account.
		assertTrue(AccountsApi.account(accountId).authTokens.contains(user.getAuthToken()));
		assertEquals(1, RuntimeData.getInstance().getPaymentTokens().size());

		// Home is paused and resumed so the checks see what it shows on returning from login.
		home.pause().resume();
		assertEquals("Welcome, Rider", text(home.get(), R.id.welcome_label));
		assertEquals(home.get().getString(R.string.account_settings), text(home.get(), R.id.login));
	}

	@Test
	public void changeEmailNeedsThePasswordAndAccountThenShowsTheNewEmail() {
		signIn();
		AccountSettingsActivity activity = openAccount(Robolectric.buildActivity(HomeActivity.class).setup().get());
		assertEquals(EMAIL, text(activity, R.id.logged_in_as));

		// The first click opens the form; the idle lets the form appear before its fields are
		// typed into.
		activity.findViewById(R.id.change_email).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		type(activity, R.id.password_edit, "wrong");
		type(activity, R.id.new_email_edit, "new@example.com");
		activity.findViewById(R.id.change_email).performClick();
		waitFor(() -> "Incorrect password.".equals(dialogMessage()));
		// The wrong password leaves the email on the server unchanged.
		assertEquals(EMAIL, AccountsApi.account(accountId).email);

		type(activity, R.id.password_edit, "secret");
		activity.findViewById(R.id.change_email).performClick();
		// The null check keeps the wait from throwing while logged_in_as is not in the view tree.
		waitFor(() -> activity.findViewById(R.id.logged_in_as) != null
				&& text(activity, R.id.logged_in_as).equals("new@example.com"));
		assertEquals("new@example.com", AccountsApi.account(accountId).email);
	}

	@Test
	public void changePasswordThenLoginWithTheNewOne() {
		signIn();
		AccountSettingsActivity activity = openAccount(Robolectric.buildActivity(HomeActivity.class).setup().get());

		activity.findViewById(R.id.change_password).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		type(activity, R.id.old_password_edit, "secret");
		type(activity, R.id.new_password_edit, "newer");
		activity.findViewById(R.id.change_password_button).performClick();
		waitFor(() -> activity.findViewById(R.id.logged_in_as) != null);
		// This reads the password held by AccountsApi, not anything stored in the app.
		assertEquals("newer", AccountsApi.password(EMAIL));

		// An empty UserData signs the app out, so the new password has to work from a fresh login.
		StoredData.setUserData(new UserData());
		StoredData.getInstance(activity).commitUserData();
		LoginActivity login = login(null, EMAIL, "newer");
		waitFor(login::isFinishing);
		assertTrue(user().isLoggedIn());
	}

	@Test
	public void logoutReturnsHomeToNotSignedIn() {
		signIn();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		AccountSettingsActivity activity = openAccount(home.get());

		// The logout menu item is triggered directly, and the confirmation's positive button is
		// then pressed.
		activity.getToolbar().getMenu().performIdentifierAction(R.id.menu_logout, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// The flags must be exactly CLEAR_TOP, with no other flag set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());

		home.pause().resume();
		assertEquals(home.get().getString(R.string.not_signed_in), text(home.get(), R.id.welcome_label));
	}

	@Test
	public void aRefusedTokenLogsOutOfAccount() {
		signIn();
		UserData user = user();
		// AccountsApi never issued this token, so Account's check must refuse it, sign the user
		// out and return to Home.
		user.setAuthToken("stale");
		StoredData.setUserData(user);
		StoredData.getInstance(RuntimeEnvironment.getApplication()).commitUserData();

		AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		waitFor(activity::isFinishing);
		assertFalse(user().isLoggedIn());
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void savedPaymentsAskTheAccountPasswordFirst() {
		signIn();
		AccountSettingsActivity activity = openAccount(Robolectric.buildActivity(HomeActivity.class).setup().get());

		activity.findViewById(R.id.manage_wallet).performClick();
		// The prompt dialog's view is the password field itself.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("wrong");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Invalid email or password.".equals(dialogMessage()));

		activity.findViewById(R.id.manage_wallet).performClick();
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("secret");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peekNextStartedActivity leaves the intent in place for the getNextStartedActivity call
		// that follows.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(SavedPaymentsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
