package com.mivivio.android;

import android.content.Intent;

/**
 * Hosts the account settings pane and returns to the home screen once the user logs out.
 */
public class AccountSettingsActivity extends BaseActivity implements AccountSettingsFragment.OnLogoutListener {

	@Override
	protected TaggedFragment onCreatePane() {
		TaggedFragment fragment = new AccountSettingsFragment();
		fragment.setFragmentTag(AccountSettingsFragment.TAG);
		return fragment;
	}

	@Override
	public void onLoggedOut() {
		// CLEAR_TOP reuses the home instance below this one, as the toolbar's home button does.
		Class<?> homeClass = getProjectClass(this, HOME_ACTIVITY);
		if (null != homeClass) {
			Intent intent = new Intent(this, homeClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
}
