/*
 * Shows RegistrationManagementFragment as this activity's pane, under the registered-devices
 * title.
 */
package com.mivivio.android;

import android.os.Bundle;

import com.mivivio.R;

/**
 * Hosts the device registration pane.
 */
public class RegistrationManagementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageTitle(R.string.registered_devices);
	}

	@Override
	protected TaggedFragment onCreatePane() {
		TaggedFragment fragment = new RegistrationManagementFragment();
		// The tag lets BaseActivity add the pane under the fragment's own TAG.
		fragment.setFragmentTag(RegistrationManagementFragment.TAG);
		return fragment;
	}
}
