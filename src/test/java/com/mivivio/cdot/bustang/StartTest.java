/*
 * Checks the first two screens. SplashActivity waits two seconds on the main looper's clock, then
 * starts HomeActivity and finishes. HomeActivity's six-row list and its login button depend on the
 * signed-in state kept in StoredData; the stored-user test writes and commits that user before
 * HomeActivity is built.
 */
package com.mivivio.cdot.bustang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.android.AccountSettingsActivity;
import com.mivivio.android.LoginActivity;
import com.mivivio.android.TicketsActivity;
import com.mivivio.helpers.StoredData;
import com.mivivio.models.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashHandsOverToHomeAfterTwoSeconds() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// At 1900 ms nothing has started yet; 200 ms more passes the two-second mark, so the
		// handover falls between the two checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// The splash is finishing once home has been started.
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void homeListsSixEntriesAndOffersLoginWhenSignedOut() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.button_list_view);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(home.getString(R.string.not_signed_in), ((TextView) home.findViewById(R.id.welcome_label)).getText().toString());

		// Row 0 opens TicketsActivity; when signed out, the login button opens LoginActivity.
		shadowOf(list).performItemClick(0);
		assertEquals(TicketsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.login).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeWelcomesAStoredUserAndOffersTheAccount() {
		StoredData storedData = StoredData.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		UserData user = storedData.getUserData();
		user.setLoggedIn(true);
		user.setEmail("rider@example.com");
		// setUserData is static and commitUserData is called on the instance; both run so the
		// signed-in user is stored before HomeActivity is built.
		StoredData.setUserData(user);
		storedData.commitUserData();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The welcome uses the part of the stored email before the @.
		assertEquals("Welcome, rider", ((TextView) home.findViewById(R.id.welcome_label)).getText().toString());
		Button account = (Button) home.findViewById(R.id.login);
		// When signed in, the same login button reads account settings and opens
		// AccountSettingsActivity.
		assertEquals(home.getString(R.string.account_settings), account.getText().toString());
		account.performClick();
		assertEquals(AccountSettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
