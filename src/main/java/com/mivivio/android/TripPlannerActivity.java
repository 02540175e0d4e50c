/*
 * Hosts the trip planner pane, checks the stored station list on creation, and routes station or
 * address picks from the search into the planner fragment. A back press first closes the help
 * slider, then steps back in any registered web view, and only then leaves the activity.
 */
package com.mivivio.android;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.GetStationHashService;
import com.mivivio.services.GetStationsService;

public class TripPlannerActivity extends BaseActivity implements TripSearchFragment.OnTripPlanSelectedListener {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_trip_planner);

		// The search lists the stored stations; a changed hash comes back as a failure and
		// downloads them again.
		new GetStationHashService(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == AppConstants.THREAD_ERROR) {
					// No handler is passed, so this activity is not told when the station download
					// ends.
					new GetStationsService(TripPlannerActivity.this, null).execute();
				}
			}
		}).execute();
	}

	@Override
	protected TaggedFragment onCreatePane() {
		// onTripPlanSelected finds the fragment by the tag set here.
		TaggedFragment fragment = new TripPlannerFragment();
		fragment.setFragmentTag(TripPlannerFragment.TAG);
		return fragment;
	}

	/**
	 * Registers the web view whose history back presses step through; while it is null, back
	 * handling goes to the slider and the activity.
	 */
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	@Override
	public void onBackPressed() {
		HelpSlider helpSlider = getHelpSlider();
		if (helpSlider != null && helpSlider.isShowing()) {
			helpSlider.hide();
		}
		else if (webView != null && webView.canGoBack()) {
			webView.goBack();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onTripPlanSelected(boolean arriving, Cursor cursor, String address) {
		TripPlannerFragment plannerFragment = (TripPlannerFragment) getFragmentManager().findFragmentByTag(TripPlannerFragment.TAG);
		if (plannerFragment != null) {
			if (arriving) {
				if (cursor != null) {
					plannerFragment.setArriving(cursor.getString(cursor.getColumnIndex("CarrierName")), cursor.getString(cursor.getColumnIndex("StationName")));
				}
				else if (!Utilities.isNullOrEmpty(address)) {
					// A free-form address has no carrier name.
					plannerFragment.setArriving("", address);
				}
			}
			else {
				if (cursor != null) {
					plannerFragment.setDeparting(cursor.getString(cursor.getColumnIndex("CarrierName")), cursor.getString(cursor.getColumnIndex("StationName")));
				}
				else if (!Utilities.isNullOrEmpty(address)) {
					// A free-form address has no carrier name.
					plannerFragment.setDeparting("", address);
				}
			}
		}
	}
}
