/*
 * Checks StationsAdapter. Position 0 is a header, with empty text and a darker_gray background
 * when there are no stops, and stops start at position 1 with the colour they are given. A stop is
 * shown under a different name only for certain ids, only on their own line, and only in the
 * direction passed as true; otherwise the given name is kept.
 */
package com.mivivio.cdot.adapters;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationsAdapterTest {

	/**
	 * Builds an adapter with one stop called "Given" and reads position 1, since 0 is the header.
	 * It checks the cell's background is the red passed in and returns the text shown.
	 */
	private static String name(int line, boolean direction, String id) throws Exception {
		JSONObject stop = new JSONObject().put("id", id).put("name", "Given");
		StationsAdapter adapter = new StationsAdapter(RuntimeEnvironment.getApplication(), List.of(stop), line, direction, Color.RED);
		TextView cell = (TextView) adapter.getView(1, null, null);
		assertEquals(Color.RED, ((ColorDrawable) cell.getBackground()).getColor());
		return cell.getText().toString();
	}

	@Test
	public void renamesStopsOnlyOnTheirLineInTheSecondDirection() throws Exception {
		assertEquals("19th & STOUT", name(1, true, "18th_and_california"));
		assertEquals("14th & Broadway", name(1, true, "civic_center"));
		assertEquals("Given", name(1, false, "18th_and_california"));
		assertEquals("Given", name(0, true, "civic_center"));
		assertEquals("West Glenwood Park and Ride", name(2, true, "glenwood_springs_south"));
		assertEquals("Given", name(2, false, "glenwood_springs_west"));

		// With no stops, the header is still there, so the count is 1.
		StationsAdapter adapter = new StationsAdapter(RuntimeEnvironment.getApplication(), List.of(), 0, false, Color.RED);
		TextView header = (TextView) adapter.getView(0, null, null);
		assertEquals(1, adapter.getCount());
		assertEquals("", header.getText().toString());
		assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(android.R.color.darker_gray),
				((ColorDrawable) header.getBackground()).getColor());
	}
}
