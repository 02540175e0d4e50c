/*
 * Walks ScheduleListActivity's drill-down from lines to directions to stops to times, and back up
 * with onBackPressed. Each level is a fragment swapped into fragment_content and pushed on the
 * back stack. Helpers read the list in that container and build each row through its adapter. tap
 * clicks an item, then idles the main looper, so the fragment transaction it starts has run before
 * the next assert. The other tests feed a direction with no routes straight to
 * ScheduleDirectionsListFragment, check row and text sizing against the container height, and
 * check that ScheduleListFragment reaches the same times within one list.
 */
package com.mivivio.cdot.bustang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleListTest {

	private static ScheduleListActivity start() {
		// A plain explicit intent with no extras, so the activity opens at its top level.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleListActivity.class);
		return Robolectric.buildActivity(ScheduleListActivity.class, intent).setup().get();
	}

	private static ListView top(ScheduleListActivity activity) {
		// Only the fragment now in fragment_content is read, so after each tap this returns the
		// new level's list.
		Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.fragment_content);
		return (ListView) fragment.getView().findViewById(R.id.listView);
	}

	private static TextView row(ListView list, int position) {
		// Each call builds a fresh row with no recycled view, so the text colour and minimum
		// height read from it are the ones the adapter sets.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text);
	}

	private static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(row(list, i).getText().toString());
		}
		return texts;
	}

	private static void tap(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		// Idling the main looper runs the queued fragment transaction; without it the old list
		// would still be in the container.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(ScheduleListActivity activity) {
		return activity.getToolbar().getTitle().toString();
	}

	@Test
	public void drillsDownToTimesAndBackUp() {
		ScheduleListActivity activity = start();
		assertEquals("Schedules", title(activity));
		ListView lines = top(activity);
		assertEquals(List.of("North Line", "South Line", "West Line"), rows(lines));
		// Row 1 is South Line, drawn in its line colour; its stop rows further down use the same
		// colour.
		assertEquals(Color.parseColor("#D22630"), row(lines, 1).getCurrentTextColor());

		tap(lines, 1);
		assertEquals("South Line", title(activity));
		assertEquals(List.of("Northbound", "Southbound"), rows(top(activity)));

		tap(top(activity), 1);
		assertEquals("Southbound", title(activity));
		ListView stations = top(activity);
		assertEquals("Denver Union Station", rows(stations).get(0));
		assertEquals(Color.parseColor("#D22630"), row(stations, 0).getCurrentTextColor());

		tap(stations, 3);
		assertEquals("Monument", title(activity));
		assertEquals(List.of("8:40 AM", "6:40 PM"), rows(top(activity)));
		// Three taps left three back stack entries, one for each level below the top.
		assertEquals(3, activity.getFragmentManager().getBackStackEntryCount());

		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Southbound", title(activity));
		// Back shows the same ListView instance again, so the popped level's view is restored
		// rather than rebuilt.
		assertEquals(stations, top(activity));
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Schedules", title(activity));
		assertEquals(lines, top(activity));
		// The third press pops the last entry and does not finish the activity.
		assertEquals(false, activity.isFinishing());
	}

	@Test
	public void aDirectionWithoutRoutesOpensAnEmptyStopList() {
		ScheduleListActivity activity = start();
		Bundle arguments = new Bundle();
		// The only direction has no routes key, so tapping it has to open a stop list that is
		// empty.
		arguments.putString("list", "[{\"direction\":\"Eastbound\"}]");
		arguments.putString("colorHex", "#D22630");
		arguments.putString("title", "Test Line");
		Fragment directions = new ScheduleDirectionsListFragment();
		directions.setArguments(arguments);
		// The fragment is put in place by hand with replace and no back stack entry, so it becomes
		// the top list.
		activity.getFragmentManager().beginTransaction().replace(R.id.fragment_content, directions).commit();
		shadowOf(Looper.getMainLooper()).idle();

		tap(top(activity), 0);
		assertEquals("Eastbound", title(activity));
		assertEquals(0, top(activity).getAdapter().getCount());
	}

	@Test
	public void rowsShareTheContentHeight() {
		ScheduleListActivity activity = start();
		int height = activity.findViewById(R.id.fragment_content).getHeight();
		assertTrue(height > 100);
		// Cell height is the container height divided by the row count, three here, so three rows
		// fill the container.
		assertEquals(height / 3, row(top(activity), 0).getMinHeight());
		assertEquals(height / 3, activity.makeCellHeight(3));
		// makeTextSize gives 25 for an argument of 3 and 18 for the full height.
		assertEquals(25, activity.makeTextSize(3));
		assertEquals(18, activity.makeTextSize(height));
	}

	@Test
	public void singleListReachesTheSameTimes() {
		ScheduleListActivity activity = start();
		activity.getFragmentManager().beginTransaction().replace(R.id.fragment_content, ScheduleListFragment.newInstance()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = top(activity);
		assertEquals(List.of("North Line", "South Line", "West Line"), rows(list));

		tap(list, 1);
		// In this fragment each tap refills the same ListView instead of opening a new fragment.
		assertEquals(List.of("Northbound", "Southbound"), rows(list));
		tap(list, 1);
		assertEquals("Denver Union Station", rows(list).get(0));
		tap(list, 3);
		assertEquals(List.of("8:40 AM", "6:40 PM"), rows(list));
		assertEquals(Color.parseColor("#D22630"), row(list, 1).getCurrentTextColor());
		// Tapping a time row changes nothing, because times are the last level.
		tap(list, 0);
		assertEquals(List.of("8:40 AM", "6:40 PM"), rows(list));
		// The list never leaves the container, unlike the drill-down test, where each level is a
		// new view.
		assertEquals(list, top(activity));
	}
}
