/*
 * Stand-in for support-v13's FragmentStatePagerAdapter (support-v13 is not served here): a pager
 * adapter over support-v4's PagerAdapter for platform (android.app) fragments that removes a
 * page's fragment when the page leaves the pager and asks getItem again when it comes back. The
 * pager's saved state names the pages' fragments, so a recreated pager takes back the ones that its
 * FragmentManager restores instead of adding new ones beside them.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PlatformFragmentAdapter {

	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	public FragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (fragments.size() > position && fragments.get(position) != null) {
			return fragments.get(position);
		}
		Fragment fragment = getItem(position);
		while (fragments.size() <= position) {
			fragments.add(null);
		}
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		fragments.set(position, fragment);
		transaction().add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragments.set(position, null);
		transaction().remove((Fragment) object);
	}

	@Override
	public Parcelable saveState() {
		Bundle state = new Bundle();
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			if (fragment != null && fragment.isAdded()) {
				fragmentManager.putFragment(state, "f" + i, fragment);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state == null) {
			return;
		}
		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(loader);
		fragments.clear();
		for (String key : bundle.keySet()) {
			if (key.startsWith("f")) {
				int position = Integer.parseInt(key.substring(1));
				Fragment fragment = fragmentManager.getFragment(bundle, key);
				if (fragment != null) {
					while (fragments.size() <= position) {
						fragments.add(null);
					}
					fragment.setMenuVisibility(false);
					fragments.set(position, fragment);
				}
			}
		}
	}
}
