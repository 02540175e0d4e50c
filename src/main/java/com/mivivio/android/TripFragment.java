/*
 * Inflates the trip layout and fills its itinerary text with three fixed steps.
 */
package com.mivivio.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivivio.R;

/**
 * One itinerary page of TripPagerFragment. Like the pager's header, it shows fixed sample steps.
 */
public class TripFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_trip, container, false);

		TextView t_itinerary = (TextView) root.findViewById(R.id.itinerary_text);
		// The steps are joined with newline characters, so each one appears on its own line of the
		// TextView.
		t_itinerary.setText("Walk to Springfield Station" + "\n" + "Train to Grand Central Terminal" + "\n"
				+ "Walk to Central Park Zoo");

		return root;
	}
}
