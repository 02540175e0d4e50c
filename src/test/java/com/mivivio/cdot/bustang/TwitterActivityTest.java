/*
 * Covers the Alerts screen, TwitterActivity, reached from position 4 of the home list. Tweets are
 * put into TwitterStandIn before the screen opens. setUp runs AsyncTask work inline, so the
 * fetched timeline is in the list as soon as setup() returns. The tests check three cases: only
 * RideBustang tweets show, newest first with a formatted date; an activity destroyed before its
 * fetch runs never gets an adapter; and a service that is down leaves the list without one.
 */
package com.mivivio.cdot.bustang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import standin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {

	@Before
	public void setUp() {
		TestSupport.startStandIns();
		// The timeline is fetched on the calling thread, so its outcome is known once setup() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Home > Alerts. */
	private ListView openAlerts() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Position 4 of the home list is Alerts.
		shadowOf((ListView) home.findViewById(R.id.button_list_view)).performItemClick(4);
		Intent alerts = shadowOf(home).getNextStartedActivity();
		TwitterActivity activity = Robolectric.buildActivity(TwitterActivity.class, alerts).setup().get();
		TestSupport.waitFor(() -> true);
		assertEquals(activity.getString(R.string.title_activity_twitter), activity.getToolbar().getTitle().toString());
		return (ListView) activity.findViewById(R.id.twitterListView);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void alertsListTheRideBustangTimeline() {
		TwitterStandIn.addTweet("RideBustang", 1, "Bustang", new GregorianCalendar(2026, 2, 5, 14, 7).getTime(), "Buses on time");
		TwitterStandIn.addTweet("RideBustang", 2, "Bustang", new GregorianCalendar(2026, 11, 24, 6, 30).getTime(), "Snow delays on I-70");
		// A tweet from another account is added, so the list has to keep to the RideBustang
		// timeline.
		TwitterStandIn.addTweet("SomeoneElse", 3, "Other", new GregorianCalendar(2026, 0, 1, 0, 0).getTime(), "Not ours");

		ListView list = openAlerts();
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		// Row 0 holds the later tweet even though it was added second, so rows run newest first.
		View newest = adapter.getView(0, null, list);
		assertEquals("Bustang", text(newest, R.id.twitter_user));
		// Dates are shown as month/day/year and 24-hour time, each part zero-padded.
		assertEquals("12/24/2026 06:30", text(newest, R.id.twitter_date));
		assertEquals("Snow delays on I-70", text(newest, R.id.twitter_text));
		View older = adapter.getView(1, null, list);
		assertEquals("03/05/2026 14:07", text(older, R.id.twitter_date));
		assertEquals("Buses on time", text(older, R.id.twitter_text));
	}

	@Test
	public void leavingBeforeTheTimelineArrivesShowsNothing() {
		TwitterStandIn.addTweet("RideBustang", 1, "Bustang", new GregorianCalendar(2026, 2, 5, 14, 7).getTime(), "Buses on time");
		List<Runnable> fetches = new ArrayList<>();
		// Fetches are held in a list instead of run, so the activity can be torn down while its
		// timeline is still pending.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		ActivityController<TwitterActivity> alerts = Robolectric.buildActivity(TwitterActivity.class).setup();
		ListView list = (ListView) alerts.get().findViewById(R.id.twitterListView);
		// The full teardown runs before any fetch has executed.
		alerts.pause().stop().destroy();

		// Running the held fetches and idling the looper delivers their result after destroy, and
		// the list must still have no adapter.
		fetches.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(list.getAdapter());
	}

	@Test
	public void alertsStayEmptyWhenTwitterIsDown() {
		TwitterStandIn.addTweet("RideBustang", 1, "Bustang", new GregorianCalendar(2026, 2, 5, 14, 7).getTime(), "Buses on time");
		// With the service down the fetch fails, and the list is left without an adapter rather
		// than given an empty one.
		TwitterStandIn.setDown(true);

		ListView list = openAlerts();
		assertNull(list.getAdapter());
	}
}
