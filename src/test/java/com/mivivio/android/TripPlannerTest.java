/*
 * Robolectric tests of TripPlannerActivity and the station list behind it. The first open
 * downloads stations into StationsDbAdapter, and later opens reuse them. Station and address
 * searches fill the departing and arriving fields. GetStationsService.processResponse rejects bad
 * answers without touching the stored stations. TripPagerFragment shows three itineraries and
 * rebuilds them when shown again. setUp registers two bustang stations, and open waits for the
 * downloads that opening starts before a test goes on.
 */
package com.mivivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.TestSupport;
import com.mivivio.db.StationsDbAdapter;
import com.mivivio.services.GetStationsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import standin.TransitWsStandIn;

@RunWith(RobolectricTestRunner.class)
public class TripPlannerTest {

	@Before
	public void setUp() {
		TestSupport.startStandIns();
		// Two stations, so a successful download leaves exactly 2 rows.
		TransitWsStandIn.putStation("bustang", "7", "Vail", 39.64, -106.37);
		TransitWsStandIn.putStation("bustang", "3", "Denver Union Station", 39.75, -105.0);
	}

	@Test
	public void firstOpenDownloadsStationsAndTheSearchFillsBothPlaces() {
		TripPlannerActivity planner = open();
		assertEquals(1, TransitWsStandIn.stationsRequests());
		assertEquals(2, stationCount());
		// A second open makes no new stations request; the count stays at 1.
		open();
		assertEquals(1, TransitWsStandIn.stationsRequests());

		planner.findViewById(R.id.departing_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Row 0 of the station search is picked; the assertion below shows it is Denver Union
		// Station, not the first station registered.
		shadowOf((ListView) planner.findViewById(R.id.stations_list)).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();

		planner.findViewById(R.id.arriving_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An empty address is not a choice: the search stays open.
		planner.findViewById(R.id.address_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) planner.findViewById(R.id.address_edit)).setText("1 Main St");
		planner.findViewById(R.id.address_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A chosen station shows its name, " - ", and the carrier in capitals.
		assertEquals("Denver Union Station - BUSTANG", text(planner, R.id.departing_text));
		assertEquals("1 Main St", text(planner, R.id.arriving_text));
	}

	@Test
	public void stationsAreKeptWhenTheAnswerIsNotTheCarriers() {
		open();
		GetStationsService service = new GetStationsService(RuntimeEnvironment.getApplication(), null);
		// An "error" key makes the answer fail even when a BUSTANG list is present.
		assertFalse(service.processResponse("{\"error\":\"down\",\"BUSTANG\":[]}"));
		// An answer without the BUSTANG key fails too.
		assertFalse(service.processResponse("{\"OTHER\":[]}"));
		assertEquals(2, stationCount());
		// A bad row fails the answer and keeps the old stations whole.
		assertFalse(service.processResponse("{\"BUSTANG\":[{\"stationid\":\"1\",\"stationname\":\"Frisco\",\"latitude\":\"39.5\",\"longitude\":\"-106\"},"
				+ "{\"stationid\":\"2\",\"stationname\":\"Bad\",\"latitude\":\"north\",\"longitude\":\"-106\"}]}"));
		// The good first row is not kept either; the database still holds the original 2.
		assertEquals(2, stationCount());
	}

	@Test
	public void pagerShowsThreeNumberedItineraries() {
		TripPlannerActivity planner = open();
		planner.getFragmentManager().beginTransaction().replace(R.id.fragment_content, new TripPagerFragment()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) planner.findViewById(R.id.pager);
		// Three pages, titled from "Itinerary #1" on.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Itinerary #1", pager.getAdapter().getPageTitle(0));
		assertTrue(text(planner, R.id.itinerary_text).startsWith("Walk to"));

		// Replaced, its pages go with it; shown again, it shows them anew.
		planner.getFragmentManager().beginTransaction().replace(R.id.fragment_content, new TripPlannerFragment()).addToBackStack(null).commit();
		shadowOf(Looper.getMainLooper()).idle();
		// No fragment with the pager's id survives the replace.
		assertFalse(planner.getFragmentManager().getFragments().stream().anyMatch(f -> f.getId() == R.id.pager));
		planner.getFragmentManager().popBackStackImmediate();
		shadowOf(Looper.getMainLooper()).idle();
		// Shown again, the pager builds its pages anew and the itinerary text is back.
		assertTrue(text(planner, R.id.itinerary_text).startsWith("Walk to"));
	}

	/** Opens the planner and runs the main looper until the downloads it started have ended. */
	private static TripPlannerActivity open() {
		// Threads already running are left out, so only workers started by this open are waited
		// for.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		TripPlannerActivity planner = Robolectric.buildActivity(TripPlannerActivity.class).setup().get();
		// The hash check's answer may start the stations download on a worker of its own.
		TestSupport.waitForWorkers(before, 2);
		return planner;
	}

	private static int stationCount() {
		// Opens its own adapter, counts the rows and closes the cursor and the database, so
		// repeated calls leave nothing open.
		StationsDbAdapter db = new StationsDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		Cursor cursor = db.fetchStations();
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

	private static String text(TripPlannerActivity planner, int id) {
		return ((TextView) planner.findViewById(id)).getText().toString();
	}
}
