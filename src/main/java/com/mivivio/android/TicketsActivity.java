/*
 * Hosts the tickets and ticket-history tabs in a ViewPager and, when online, starts the
 * ticket-sync and token services. Each service gets a Messenger wrapping a static Handler, which
 * passes the result to the tickets tab and clears the matching syncing flag. The handlers and
 * flags are static and reach the fragments through the static pagerAdapter, which onCreate
 * replaces each time, so replies go to the newest instance's tabs. goOnline sets a flag before
 * starting a service and skips that service while the flag is set, so at most one sync and one
 * token fetch run at a time.
 */
package com.mivivio.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.mivivio.R;
import com.mivivio.helpers.SlidingTabLayout;
import com.mivivio.services.GetTokensService;
import com.mivivio.services.ReportExceptionsService;
import com.mivivio.services.TicketSyncService;

public class TicketsActivity extends BaseActivity {
	private ViewPager viewPager;
	private static PagerAdapter pagerAdapter;
	private static boolean syncing, syncingTokens;
	private final static int TAB_TICKETS_FRAGMENT = 0;
	private final static int TAB_HISTORY_FRAGMENT = 1;
	private static Handler syncHandler = new Handler() {
		public void handleMessage(Message message) {
			// RESULT_OK reports success and RESULT_FIRST_USER reports failure. Other values, a
			// null message or a tab not yet created notify nothing, yet syncing is always cleared
			// so goOnline can start another sync.
			if (message != null) {
				TicketsFragment ticketsFragment = ((TicketsFragment) pagerAdapter.getFragment(TAB_TICKETS_FRAGMENT));

				if (ticketsFragment != null) {
					if (message.arg1 == Activity.RESULT_OK) {
						ticketsFragment.onSyncSuccess();
					}
					else if (message.arg1 == Activity.RESULT_FIRST_USER) {
						ticketsFragment.onSyncFailed();
					}
				}
			}
			syncing = false;
		}
	};

	private static Handler tokenHandler = new Handler() {
		public void handleMessage(Message message) {
			// Any reply ends the token fetch, whatever its contents.
			TicketsFragment ticketsFragment = ((TicketsFragment) pagerAdapter.getFragment(TAB_TICKETS_FRAGMENT));
			if (ticketsFragment != null) {
				ticketsFragment.onTokensFinished();
			}
			syncingTokens = false;
		}
	};
	private SlidingTabLayout slidingTabLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// NOSENSOR keeps the device's natural orientation whatever the rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		setContentView(R.layout.activity_tickets);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				toolbar.setElevation(0f);
			}
			toolbar.setTitle(R.string.my_tickets);
			toolbar.setNavigationIcon(R.drawable.ic_home);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Home starts the class found for "HomeActivity" with CLEAR_TOP and finishes
					// this activity. It does nothing if no class is found or if this activity is
					// already of that type.
					Class<?> projectActivity = getProjectClass(TicketsActivity.this, "HomeActivity");
					if (projectActivity != null && !projectActivity.isAssignableFrom(TicketsActivity.this.getClass())) {
						Intent intent = new Intent(TicketsActivity.this, projectActivity);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
			});
		}

		viewPager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new PagerAdapter(this, viewPager, getFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.accent);
			}

			@Override
			public int getDividerColor(int position) {
				// A fully transparent colour, so no divider shows.
				return Color.TRANSPARENT;
			}
		});
		slidingTabLayout.setViewPager(viewPager);
		slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// Only the tab just selected is told; getFragment returns null before the pager
				// has created that tab, so the call is skipped then.
				if (position == TAB_TICKETS_FRAGMENT) {
					TicketsFragment currentFragment = (TicketsFragment) pagerAdapter.getFragment(position);
					if (currentFragment != null) {
						currentFragment.onPageSelected();
					}
				} else if (position == TAB_HISTORY_FRAGMENT) {
					TicketHistoryFragment currentFragment = (TicketHistoryFragment) pagerAdapter.getFragment(position);
					if (currentFragment != null) {
						currentFragment.onPageSelected();
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}

	public static class PagerAdapter extends FragmentPagerAdapter {
		private Context context;
		private ViewPager pager;

		public PagerAdapter(BaseActivity activity, ViewPager vp, FragmentManager fragmentManager) {
			super(fragmentManager);
			context = activity;
			pager = vp;
		}

		@Override
		public int getCount() {
			// Fixed at two tabs, matching the two position constants; getItem and getPageTitle
			// return null for any other position.
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			switch (position) {
				case TAB_TICKETS_FRAGMENT:
					fragment = Fragment.instantiate(context, TicketsFragment.class.getName());
					break;
				case TAB_HISTORY_FRAGMENT:
					fragment = Fragment.instantiate(context, TicketHistoryFragment.class.getName());
					break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;

			switch (position) {
				case TAB_TICKETS_FRAGMENT:
					title = context.getResources().getString(R.string.tickets);
					break;
				case TAB_HISTORY_FRAGMENT:
					title = context.getResources().getString(R.string.ticket_history);
					break;
			}
			return title;
		}

		/**
		 * Looks the fragment up by tag rather than calling getItem, which would build a new one.
		 * With pager id 7, position 1 gives "android:switcher:7:1". Returns null until that tab
		 * has been added.
		 */
		public Fragment getFragment(int position) {
			// The pager adapter tags the fragments it adds with this format.
			return ((BaseActivity) context).getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
		}
	}

	@Override
	public void goOnline() {
		if (!syncing) {
			syncing = true;
			// Only the ticket sync shows the progress dialog; the token fetch runs without one.
			showProgressDialog();

			Intent intent = new Intent(this, TicketSyncService.class);
			Messenger messenger = new Messenger(syncHandler);
			intent.putExtra("messenger", messenger);
			startService(intent);
		}

		if (!syncingTokens) {
			syncingTokens = true;

			Intent intent = new Intent(this, GetTokensService.class);
			Messenger messenger = new Messenger(tokenHandler);
			intent.putExtra("getTokenOfDay", true);
			intent.putExtra("messenger", messenger);
			startService(intent);
		}

		// The exceptions report starts on every call, with no flag around it.
		startService(new Intent(this, ReportExceptionsService.class));
	}

	@Override
	public void goOffline() {
		// Going offline reports a failed sync to the tickets tab if it exists; the syncing flags
		// are left as they are.
		TicketsFragment ticketsFragment = ((TicketsFragment) pagerAdapter.getFragment(TAB_TICKETS_FRAGMENT));
		if (ticketsFragment != null) {
			ticketsFragment.onSyncFailed();
		}
	}

	@Override
	protected TaggedFragment onCreatePane() {
		return null;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open help slider, and only otherwise leaves the screen.
		HelpSlider helpSlider = getHelpSlider();
		if (helpSlider != null && helpSlider.isShowing()) {
			helpSlider.hide();
		}
		else {
			super.onBackPressed();
		}
	}
}
