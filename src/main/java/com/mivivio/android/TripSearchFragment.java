package com.mivivio.android;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.mivivio.R;
import com.mivivio.db.StationsDbAdapter;
import com.mivivio.helpers.Utilities;

/**
 * Picks a departing or arriving place, either a stored station or a typed address, hands it to
 * the host and returns to the planner.
 */
public class TripSearchFragment extends TaggedFragment {

	public interface OnTripPlanSelectedListener {
		void onTripPlanSelected(boolean arriving, Cursor cursor, String address);
	}

	/**
	 * Boolean argument: true when picking the arriving place.
	 */
	public static final String ARRIVING = "arriving";

	private OnTripPlanSelectedListener listener;
	private boolean arriving;
	private StationsDbAdapter stationsDb;
	private Cursor stationsCursor;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnTripPlanSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTripPlanSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_trip_search, container, false);
		arriving = getArguments().getBoolean(ARRIVING);

		stationsDb = new StationsDbAdapter(getActivity());
		stationsDb.open();
		stationsCursor = stationsDb.fetchStations();

		ListView lv_stations = (ListView) root.findViewById(R.id.stations_list);
		lv_stations.setAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, stationsCursor,
				new String[] { "StationName", "CarrierName" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
		lv_stations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition moves the cursor to the tapped row, which the host reads.
				select((Cursor) parent.getItemAtPosition(position), "");
			}
		});

		final EditText e_address = (EditText) root.findViewById(R.id.address_edit);
		Button b_address = (Button) root.findViewById(R.id.address_button);
		b_address.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String address = e_address.getText().toString();
				if (!Utilities.isNullOrEmpty(address)) {
					select(null, address);
				}
			}
		});

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stationsCursor.close();
		stationsDb.close();
	}

	/**
	 * The planner is reached through the host and is back on screen once this entry is popped.
	 */
	private void select(Cursor cursor, String address) {
		listener.onTripPlanSelected(arriving, cursor, address);
		getFragmentManager().popBackStack();
	}
}
