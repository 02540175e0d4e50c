/*
 * Hosts a ViewPager of three trip pages under a fixed route header. The nested adapter creates its
 * TripFragment instances up front in a SparseArray keyed by position. getFragment asks the pager's
 * adapter for the page at a given position.
 */
package com.mivivio.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivivio.R;

public class TripPagerFragment extends TaggedFragment {

	private ViewPager vp_pager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_trip_pager, container, false);

		TextView tv_pagerHeader = (TextView) root.findViewById(R.id.pager_header);
		// The header shows a fixed departing and arriving location.
		tv_pagerHeader.setText("100 Sample Avenue Springfield, CT" + " to" + "\n" + "Central Park Zoo, NY");

		TripFragmentPagerAdapter pagerAdapter = new TripFragmentPagerAdapter(getChildFragmentManager());
		vp_pager = (ViewPager)root.findViewById(R.id.pager);
		vp_pager.setAdapter(pagerAdapter);

		return root;
	}

	public Fragment getFragment(int position) {
		// instantiateItem returns the page already held for that position or creates one through
		// getItem, so this works only after onCreateView has set vp_pager and its adapter.
		return (Fragment) vp_pager.getAdapter().instantiateItem(vp_pager, position);
	}

	public class TripFragmentPagerAdapter extends FragmentStatePagerAdapter {

		private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

		public TripFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
			// A fixed set of three trip fragments.
			fragments.append(0, new TripFragment());
			fragments.append(1, new TripFragment());
			fragments.append(2, new TripFragment());
		}

		@Override
		public Fragment getItem(int position) {
			if ((fragments == null) || (fragments.size() < position)) {
				return null;
			}
			else {
				return fragments.get(position);
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are one-based: position 0 reads Itinerary #1.
			return "Itinerary" + " #" + String.valueOf(position + 1);
		}

		@Override
		public int getCount() {
			// The count follows the array, so the pager has three pages.
			return fragments.size();
		}
	}
}
