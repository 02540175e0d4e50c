package com.mivivio.android;

import android.app.Fragment;

/**
 * Fragment that carries the tag BaseActivity adds it under. A null or empty tag means the
 * fragment is added without one.
 */
public class TaggedFragment extends Fragment {

	private String fragmentTag;

	public TaggedFragment() {
		super();
	}

	public String getFragmentTag() {
		return fragmentTag;
	}

	public void setFragmentTag(String fragmentTag) {
		this.fragmentTag = fragmentTag;
	}
}
