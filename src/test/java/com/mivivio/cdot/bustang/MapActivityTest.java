/*
 * Drives MapActivity under Robolectric. Each map test opens it the way a user would, from row 3 of
 * the home list, then polls the GoogleMap taken from its MapFragment for the markers and polylines
 * it draws. setUp starts the servers through TestSupport and clears the Geotab server and device
 * list held in the CDOTRuntimeData singleton, so no test sees a server path or devices left by
 * another. Bus positions come from GeotabStandIn and are filled before open(), so the first fetch
 * already returns them. The last test calls the two Geotab services' processResponse directly and
 * checks what they write into CDOTRuntimeData.
 */
package com.mivivio.cdot.bustang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;
import com.mivivio.TestSupport;
import com.mivivio.cdot.helpers.CDOTRuntimeData;
import com.mivivio.cdot.models.GeotabDevice;
import com.mivivio.cdot.services.AuthenticateGeotabService;
import com.mivivio.cdot.services.GetGeotabDevicesStatusService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import standin.GeotabStandIn;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	private MapActivity activity;
	/**
	 * Read once in open() from the map fragment; markersTitled and every waitFor condition read
	 * it, so open() must run before them.
	 */
	private GoogleMap map;

	@Before
	public void setUp() {
		TestSupport.startStandIns();
		// CDOTRuntimeData is one shared instance, so both values are reset before each test;
		// without this a device list from the Geotab test could show up on a map test.
		CDOTRuntimeData.getInstance().setGeotabServer(null);
		CDOTRuntimeData.getInstance().setGeotabDevices(null);
	}

	/** Home > Maps. */
	private void open() {
		// setup() takes HomeActivity through create, start and resume, so its list is laid out
		// before the click.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The click only records the intent HomeActivity asks to start; nothing is launched until
		// the next lines build MapActivity from it.
		shadowOf((ListView) home.findViewById(R.id.button_list_view)).performItemClick(3);
		Intent maps = shadowOf(home).getNextStartedActivity();
		// The recorded intent is handed to MapActivity, so it starts with the same extras a real
		// launch from home would carry.
		activity = Robolectric.buildActivity(MapActivity.class, maps).setup().get();
		map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
	}

	/**
	 * Returns every marker whose title equals the given one, in map order; callers that call
	 * get(0) rely on at least one match.
	 */
	private List<Marker> markersTitled(String title) {
		List<Marker> found = new ArrayList<Marker>();
		for (Marker marker : map.getMarkers()) {
			if (title.equals(marker.getTitle())) {
				found.add(marker);
			}
		}
		return found;
	}

	@Test
	public void mapShowsStopsRouteLinesAndLiveBuses() throws Exception {
		twoBuses();
		open();
		// Markers are added asynchronously, so the test polls until the 15 stop markers and the 2
		// bus markers from twoBuses are all present.
		TestSupport.waitFor(() -> map.getMarkers().size() == 15 + 2);

		// One polyline per step of the six directions, decoded and coloured by direction index.
		InputStream in = activity.getResources().openRawResource(R.raw.directions);
		// The \A delimiter makes next() return the whole stream as one token, so the raw
		// directions resource is parsed as a single JSON array.
		JSONArray directions = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		// The count is the total number of steps across that resource, so editing the directions
		// data changes it.
		assertEquals(28, map.getPolylines().size());
		String first = directions.getJSONObject(0).getJSONArray("routes").getJSONObject(0).getJSONArray("legs")
				.getJSONObject(0).getJSONArray("steps").getJSONObject(0).getJSONObject("polyline").getString("points");
		// The first polyline must be the decoded first step of the first direction, which fixes
		// both the decoding and the drawing order.
		assertEquals(PolyUtil.decode(first).toString(), map.getPolylines().get(0).getPoints().toString());
		assertEquals(activity.getResources().getColor(R.color.west_line), map.getPolylines().get(0).getColor());
		// The first polyline has the west line colour and the last the south line colour, so the
		// directions are drawn in resource order, each in its own line's colour.
		assertEquals(activity.getResources().getColor(R.color.south_line), map.getPolylines().get(27).getColor());

		// Stops: title, two-line snippet, position, and a hue derived from the line colour.
		Marker union = markersTitled("Denver Union Station").get(0);
		assertEquals("1701 Wynkoop St\nDenver, CO", union.getSnippet());
		assertEquals(39.7527, union.getPosition().latitude, 1e-9);
		// The expected hues are fixed numbers derived from the line colours; changing a colour
		// resource changes them.
		assertEquals(215f, union.getIcon().hue, 0f);
		assertEquals(206f, markersTitled("Harmony Road Transfer").get(0).getIcon().hue, 0f);
		assertEquals(115f, markersTitled("Vail").get(0).getIcon().hue, 0f);
		assertEquals(356f, markersTitled("Tejon Park-and-Ride").get(0).getIcon().hue, 0f);
		// The test reads the lines field directly, so it has to stay visible to this package.
		assertEquals(4, activity.lines.size());

		// Buses: name (tabs made spaces), state, position.
		Marker east = markersTitled("Bus 1").get(0);
		assertEquals(activity.getString(R.string.driving), east.getSnippet());
		// -105.1 is the longitude put for b1, so the bus marker sits exactly at the reported
		// position.
		assertEquals(-105.1, east.getPosition().longitude, 1e-9);
		// b10 was put with driving false, so its snippet is the stopped string rather than the
		// driving one.
		assertEquals(activity.getString(R.string.stopped), markersTitled("Bus 10").get(0).getSnippet());
	}

	@Test
	public void refreshReplacesTheBusMarkers() {
		twoBuses();
		open();
		TestSupport.waitFor(() -> map.getMarkers().size() == 17);

		// b1 gets a new latitude and driving false, so a fresh fetch can be told apart from the
		// first by its position and snippet.
		GeotabStandIn.putBus("b1", "Bus\t1", 40.0, -104.5, 10, false);
		menu().performIdentifierAction(R.id.menu_refresh, 0);
		// Waiting for exactly one Bus 1 at latitude 40.0 passes only once the old marker is gone
		// and the new one is drawn.
		TestSupport.waitFor(() -> markersTitled("Bus 1").size() == 1
				&& markersTitled("Bus 1").get(0).getPosition().latitude == 40.0);
		// Still 17: the refresh replaces the two bus markers instead of adding to them, and leaves
		// the 15 stops alone.
		assertEquals(17, map.getMarkers().size());
		assertEquals(activity.getString(R.string.stopped), markersTitled("Bus 1").get(0).getSnippet());
	}

	@Test
	public void choosingAStopInTheSearchListMovesTheCameraAndClosesTheList() {
		open();
		// No buses were put, so only the 15 stop markers appear.
		TestSupport.waitFor(() -> map.getMarkers().size() == 15);
		// Before any stop is chosen, the camera is centred at latitude 39.88.
		assertEquals(39.88, map.getCameraPosition().target.latitude, 1e-9);
		Menu menu = menu();

		// A second tap on search closes the list again.
		menu.performIdentifierAction(R.id.menu_search, 0);
		// The search list is a fragment in fragment_content; whether one is there is how each step
		// tells an open list from a closed one.
		TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.fragment_content) != null);
		menu.performIdentifierAction(R.id.menu_search, 0);
		TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.fragment_content) == null);
		// So does back, and the next single tap opens it again.
		menu.performIdentifierAction(R.id.menu_search, 0);
		TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.fragment_content) != null);
		// Back has to close the list, not leave the activity.
		activity.onBackPressed();
		TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.fragment_content) == null);

		menu.performIdentifierAction(R.id.menu_search, 0);
		TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.fragment_content) != null);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.stops_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Four groups, one per line; group 2 holds six stops, and its child 2 is Vail.
		assertEquals(4, adapter.getGroupCount());
		assertEquals(6, adapter.getChildrenCount(2));
		// getChildView builds the row directly, so the click below goes through that row's own
		// listener.
		View vail = adapter.getChildView(2, 2, false, null, list);
		assertEquals("Vail", ((TextView) vail.findViewById(android.R.id.text1)).getText().toString());

		vail.performClick();
		TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.fragment_content) == null);
		Marker marker = markersTitled("Vail").get(0);
		// assertSame needs the camera target to be the marker's own LatLng object, not an equal
		// copy.
		assertSame(marker.getPosition(), map.getCameraPosition().target);
		assertEquals(11f, map.getCameraPosition().zoom, 0f);
		assertEquals("Vail", ((TextView) marker.getInfoWindow().findViewById(R.id.title)).getText().toString());
		// With the flag false and no back stack entry left, the next search tap opens the list
		// instead of closing it.
		assertFalse(activity.stopMenuIsOpen);
		assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void geotabAnswersFollowTheServerPathAndMatchDevicesById() {
		CDOTRuntimeData data = CDOTRuntimeData.getInstance();
		// After setUp the stored server is null, so processResponse starts from no server at all.
		AuthenticateGeotabService authenticate = new AuthenticateGeotabService(null, null, data.getGeotabServer());
		// With no server set, a path of ThisServer resolves to the sts74 host; a named path such
		// as my3.geotab.com becomes that host with the https scheme and the apiv1 path.
		assertTrue(authenticate.processResponse("{\"result\":{\"path\":\"ThisServer\"}}"));
		assertEquals("https://sts74.geotab.com/apiv1", data.getGeotabServer());
		assertTrue(authenticate.processResponse("{\"result\":{\"path\":\"my3.geotab.com\"}}"));
		assertEquals("https://my3.geotab.com/apiv1", data.getGeotabServer());
		// An answer that carries error instead of result is reported as false.
		assertFalse(authenticate.processResponse("{\"error\":{}}"));

		// A status updates the device of that very id; one for an unknown id adds a nameless device.
		GeotabDevice known = new GeotabDevice();
		known.setDeviceId("b10");
		known.setName("Bus 10");
		List<GeotabDevice> devices = new ArrayList<GeotabDevice>();
		devices.add(known);
		data.setGeotabDevices(devices);
		// processResponse is called directly, so no request is made here.
		GetGeotabDevicesStatusService status = new GetGeotabDevicesStatusService(null, null, null);
		assertTrue(status.processResponse("{\"result\":["
				+ "{\"device\":{\"id\":\"b10\"},\"bearing\":45,\"latitude\":39.5,\"longitude\":-105,\"isDriving\":true},"
				+ "{\"device\":{\"id\":\"b1\"},\"bearing\":0,\"latitude\":38,\"longitude\":-104,\"isDriving\":false}]}"));
		List<GeotabDevice> updated = data.getGeotabDevices();
		// Two entries: the b10 status updated the stored device, and b1, which was unknown, was
		// appended after it.
		assertEquals(2, updated.size());
		// The same object stays at index 0, so the update changes the stored device in place
		// instead of replacing it.
		assertSame(known, updated.get(0));
		assertEquals(45, known.getBearing());
		assertTrue(known.isDriving());
		assertEquals("b1", updated.get(1).getDeviceId());
		assertNull(updated.get(1).getName());

		// A malformed answer keeps the stored list.
		assertFalse(status.processResponse("{\"result\":[{\"device\":{}}]}"));
		assertSame(updated, data.getGeotabDevices());
	}

	/** The two buses of the map tests: one heading east while driving, one west while stopped. */
	private static void twoBuses() {
		// The tab in this name is there so the map tests can check that it is shown as a space.
		GeotabStandIn.putBus("b1", "Bus\t1", 39.7, -105.1, 90, true);
		GeotabStandIn.putBus("b10", "Bus 10", 39.6, -105.2, 270, false);
	}

	private Menu menu() {
		// The menu is taken from the toolbar, so its items are fired the way a tap on the toolbar
		// would fire them.
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}
}
