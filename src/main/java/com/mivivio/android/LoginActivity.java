package com.mivivio.android;

import android.os.Bundle;

import com.mivivio.R;

/**
 * Hosts the login pane. LoginFragment finishes this activity once the login succeeds.
 */
public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageTitle(R.string.login);
	}

	@Override
	protected TaggedFragment onCreatePane() {
		TaggedFragment fragment = new LoginFragment();
		fragment.setFragmentTag(LoginFragment.TAG);
		return fragment;
	}
}
