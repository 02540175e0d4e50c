/*
 * Checks the timetable pages of SchedulesActivity: a ViewPager with one page per line, its tab
 * titles shown in a SlidingTabLayout. Each page holds a stop column and a TableLayout grid of
 * train times, and two direction buttons switch both between directions. stops and grid read those
 * views back as text, and page finds a page's fragment by the tag format FragmentPagerAdapter
 * uses, which is why the pager id and position go into the tag. The last test puts
 * SchedulesFragment alone into ScheduleListActivity with a curLine argument and expects the same
 * west timetable there.
 */
package com.mivivio.cdot.bustang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mivivio.helpers.SlidingTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

	/** The texts of the stop column. */
	private static List<String> stops(View page) {
		// Each row the adapter returns is itself a TextView, so the cast is made on the row view.
		ListView list = (ListView) page.findViewById(R.id.stopsListView);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return names;
	}

	/** The texts of the timetable grid, row by row. */
	private static List<List<String>> grid(View page) {
		TableLayout table = (TableLayout) page.findViewById(R.id.tableView);
		List<List<String>> rows = new ArrayList<>();
		// Row 0 is the header of train names; each later row holds one time per train for one
		// stop.
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			List<String> cells = new ArrayList<>();
			for (int c = 0; c < row.getChildCount(); c++) {
				cells.add(((TextView) row.getChildAt(c)).getText().toString());
			}
			rows.add(cells);
		}
		return rows;
	}

	private static View page(SchedulesActivity activity, int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// A page the pager has not built yet has no fragment under its tag, so the page asked for
		// must be the first one or one the pager has moved to.
		return activity.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
	}

	@Test
	public void northPageShowsTimetableAndSwitchesDirection() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Position 2 of the home list opens the schedules.
		shadowOf((ListView) home.findViewById(R.id.button_list_view)).performItemClick(2);
		Intent intent = shadowOf(home).getNextStartedActivity();
		SchedulesActivity activity = Robolectric.buildActivity(SchedulesActivity.class, intent).setup().get();
		// The tab strip's first child holds one TextView per tab, in line order.
		ViewGroup tabs = (ViewGroup) ((SlidingTabLayout) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
		assertEquals("North Line", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("West Line", ((TextView) tabs.getChildAt(2)).getText().toString());

		View north = page(activity, 0);
		assertEquals("Northbound", ((TextView) north.findViewById(R.id.leftDirectionButton)).getText().toString());
		assertEquals("Monday - Friday Schedules", ((TextView) north.findViewById(R.id.scheduleDaysTextView)).getText().toString());
		// The first stop entry is empty, so the stop column lines up with the header row of the
		// grid.
		assertEquals(List.of("", "Denver Union Station", "US 36 & Sheridan", "Harmony Road Transfer",
				"Fort Collins Downtown Transit Center"), stops(north));
		// Header of train names, then HHMM as h:mmAM/PM (12xx is PM), a skipped stop as "-".
		assertEquals(List.of(
				List.of("N101", "N103", "N105"),
				List.of("6:00AM", "11:00AM", "4:30PM"),
				List.of("6:25AM", "11:25AM", "4:55PM"),
				List.of("7:30AM", "12:30PM", "-"),
				List.of("7:50AM", "12:50PM", "6:25PM")), grid(north));
		// Header cells take the line's colour as a ColorDrawable background.
		TableLayout table = (TableLayout) north.findViewById(R.id.tableView);
		assertEquals(activity.getResources().getColor(R.color.north_line),
				((ColorDrawable) ((ViewGroup) table.getChildAt(0)).getChildAt(0).getBackground()).getColor());

		// The right button switches the same page view to the other direction; stops and grid are
		// rebuilt in place.
		north.findViewById(R.id.rightDirectionButton).performClick();
		assertEquals(List.of("", "Dtwn Transit Center (Transfort)", "Harmony Road Transfer", "US 36 & Sheridan",
				"Denver Union Station"), stops(north));
		// Three-digit times and "D" (drop-off) rows.
		assertEquals(List.of(
				List.of("N102", "N104", "N106"),
				List.of("5:30AM", "9:05AM", "3:30PM"),
				List.of("5:50AM", "9:25AM", "-"),
				List.of("D", "D", "D"),
				List.of("7:00AM", "10:35AM", "5:00PM")), grid(north));

		// Switching back restores the first direction's header and stop order.
		north.findViewById(R.id.leftDirectionButton).performClick();
		assertEquals("N101", grid(north).get(0).get(0));
		assertEquals("Denver Union Station", stops(north).get(1));
	}

	@Test
	public void westPageOffersEastAndWestbound() {
		// Built without an intent, so the pager is moved to position 2, the West Line, by hand.
		SchedulesActivity activity = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		// Idling lets the pager build page 2 before page() looks up its fragment.
		shadowOf(Looper.getMainLooper()).idle();

		View west = page(activity, 2);
		assertEquals("Eastbound", ((TextView) west.findViewById(R.id.leftDirectionButton)).getText().toString());
		assertEquals("Westbound", ((TextView) west.findViewById(R.id.rightDirectionButton)).getText().toString());
		assertEquals("Daily Schedule", ((TextView) west.findViewById(R.id.scheduleDaysTextView)).getText().toString());
		// This page has no swipe-left view.
		assertNull(west.findViewById(R.id.swipe_left_view));
		assertEquals(List.of("W301", "W303"), grid(west).get(0));
		// Eight grid rows: the header plus one row per stop.
		assertEquals(8, grid(west).size());

		west.findViewById(R.id.rightDirectionButton).performClick();
		assertEquals(List.of("W302", "W304"), grid(west).get(0));
		assertEquals(List.of("8:00AM", "3:30PM"), grid(west).get(1));
		assertEquals("Denver Union Station", stops(west).get(1));
		// After the blank first entry, the westbound stops run from Denver Union Station at index
		// 1 to South Glenwood BRT at index 7.
		assertEquals("South Glenwood BRT", stops(west).get(7));
	}

	@Test
	public void interroutePageShowsTheWestTimetable() {
		ScheduleListActivity activity = Robolectric.buildActivity(ScheduleListActivity.class).setup().get();
		Bundle arguments = new Bundle();
		// A curLine of 3 makes the fragment show the W301/W303 timetable seen on the pager's West
		// Line page.
		arguments.putInt("curLine", 3);
		SchedulesFragment interroute = new SchedulesFragment();
		interroute.setArguments(arguments);
		// Here the fragment sits in ScheduleListActivity's fragment_content, outside any
		// ViewPager.
		activity.getFragmentManager().beginTransaction().replace(R.id.fragment_content, interroute).commit();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Eastbound", ((TextView) interroute.getView().findViewById(R.id.leftDirectionButton)).getText().toString());
		assertEquals(List.of("W301", "W303"), grid(interroute.getView()).get(0));
	}
}
