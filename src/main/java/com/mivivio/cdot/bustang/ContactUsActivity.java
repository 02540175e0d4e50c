/*
 * Hosts the contact-us screen: onCreate sets the page title, and onCreatePane hands the base
 * activity a new ContactUsFragment as its pane.
 */
package com.mivivio.cdot.bustang;

import android.os.Bundle;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;

public class ContactUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setPageTitle(R.string.contact_us);
	}
	
	@Override
	protected TaggedFragment onCreatePane() {
		return ContactUsFragment.newInstance();
	}

}
