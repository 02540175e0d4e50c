package com.mivivio.android;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.Utilities;

/**
 * Shows the chosen departing and arriving places. Each button opens TripSearchFragment, whose
 * choice comes back through the host's onTripPlanSelected to setDeparting or setArriving.
 */
public class TripPlannerFragment extends TaggedFragment {

	public static final String TAG = TripPlannerFragment.class.getSimpleName();

	/**
	 * Kept in fields because a choice arrives while this fragment's view is replaced by the search.
	 */
	private String departing = "";
	private String arriving = "";
	private TextView t_departing;
	private TextView t_arriving;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_trip_planner, container, false);
		((BaseActivity) getActivity()).setPageTitle(R.string.trip_planner);

		t_departing = (TextView) root.findViewById(R.id.departing_text);
		t_arriving = (TextView) root.findViewById(R.id.arriving_text);
		t_departing.setText(departing);
		t_arriving.setText(arriving);

		Button b_departing = (Button) root.findViewById(R.id.departing_button);
		b_departing.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSearch(false);
			}
		});

		Button b_arriving = (Button) root.findViewById(R.id.arriving_button);
		b_arriving.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSearch(true);
			}
		});

		return root;
	}

	public void setDeparting(String carrierName, String stationName) {
		departing = getPlaceText(carrierName, stationName);
		if (t_departing != null) {
			t_departing.setText(departing);
		}
	}

	public void setArriving(String carrierName, String stationName) {
		arriving = getPlaceText(carrierName, stationName);
		if (t_arriving != null) {
			t_arriving.setText(arriving);
		}
	}

	/**
	 * A free-form address has an empty carrier and shows alone, e.g. "Main St"; a station shows
	 * as "Station - CARRIER".
	 */
	private String getPlaceText(String carrierName, String stationName) {
		if (Utilities.isNullOrEmpty(carrierName)) {
			return stationName;
		}
		return stationName + getString(R.string.single_space) + getString(R.string.dash)
				+ getString(R.string.single_space) + carrierName;
	}

	private void openSearch(boolean arriving) {
		TripSearchFragment searchFragment = new TripSearchFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(TripSearchFragment.ARRIVING, arriving);
		searchFragment.setArguments(bundle);

		FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_content, searchFragment);
		ft.addToBackStack(null);
		ft.commit();
	}
}
