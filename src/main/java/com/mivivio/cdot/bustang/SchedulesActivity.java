/*
 * Shows the schedules as three swipeable tabs, one per line, using a ViewPager with a
 * SlidingTabLayout above it. PagerAdapter makes one SchedulesFragment per tab and passes the tab's
 * line index as "curLine". It also supplies each tab's title. The colorizer picks each tab's
 * indicator color from the same position constants. All toolbar, pager and tab setup runs only
 * when the layout contains a toolbar.
 */
package com.mivivio.cdot.bustang;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;
import com.mivivio.helpers.SlidingTabLayout;

public class SchedulesActivity extends BaseActivity {
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private SlidingTabLayout slidingTabLayout;
    /**
     * getCount returns this value, so pager positions run from 0 to 2. It must stay in step with
     * the three TAB_ constants below.
     */
    private static final int NUMBER_OF_LINES = 3;

    private static final int TAB_NORTH_LINE = 0;
    private static final int TAB_SOUTH_LINE = 1;
    private static final int TAB_WEST_LINE = 2;
    private TextView scheduleDaysTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);
        scheduleDaysTextView = (TextView)findViewById(R.id.scheduleDaysTextView);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            // setElevation exists only from API 21, which is why it sits behind the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) toolbar.setElevation(0);
            toolbar.setTitle(getResources().getString(R.string.schedules));
            toolbar.setNavigationIcon(R.drawable.ic_home);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Goto HomeActivity (There should only be one )
                    Class homeActivityClass = getProjectClass(getBaseContext(), HOME_ACTIVITY);
                    // Does nothing when the home class can't be found. It also does nothing when
                    // this activity is that class or a subclass of it, since isAssignableFrom is
                    // then true.
                    if (homeActivityClass != null && !homeActivityClass.isAssignableFrom(getClass())) {
                        Intent intent = new Intent(getBaseContext(), homeActivityClass);
                        //Clear back stack if Homescreen is not part of the chain so we don't simply jump back
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        SchedulesActivity.this.startActivity(intent);
                        SchedulesActivity.this.finish();
                    }
                }
            });
            viewPager = (ViewPager) findViewById(R.id.pager);
            // The adapter uses this activity as its context for creating fragments and reading tab
            // titles.
            pagerAdapter= new PagerAdapter(this, viewPager, getFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            // Unknown positions fall back to the north line color.
            slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer(){
                @Override
                public int getIndicatorColor(int position){
                    switch (position){
                        case TAB_NORTH_LINE:
                            return getResources().getColor(R.color.north_line);
                        case TAB_SOUTH_LINE:
                            return getResources().getColor(R.color.south_line);
                        case TAB_WEST_LINE:
                            return getResources().getColor(R.color.west_line);
                        default:
                            return getResources().getColor(R.color.north_line);
                    }
                }
                @Override
                public int getDividerColor(int position){
                    // Transparent dividers make the divider lines between tabs invisible.
                    return Color.TRANSPARENT;
                }
            });
            slidingTabLayout.setViewPager(viewPager);
            // All three callbacks are left empty, so swiping between tabs has no extra effect.
            slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
                @Override
                public void onPageSelected(int position) {

                }
                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    @Override
    protected TaggedFragment onCreatePane() {
        // Returns no pane fragment, since this screen's content comes from the ViewPager set up in
        // onCreate.
        return null;
    }

    /**
     * The <code>PagerAdapter</code> serves the fragments when paging.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {
        private Context context;
        private ViewPager pager;
        /**
         * @param activity the hosting activity
         */
        public PagerAdapter(BaseActivity activity, ViewPager vp, FragmentManager fm) {
            super(fm);
            context = activity;
            pager = vp;
        }
        @Override
        public int getCount() {
            return NUMBER_OF_LINES;
        }
        @Override
        public Fragment getItem(int position) {
            // A position outside 0–2 would return null. getCount keeps the pager from asking for
            // one.
            Fragment fragment = null;
            Bundle args = new Bundle();

            switch(position){
                case TAB_NORTH_LINE:
                    // Each tab's "curLine" equals its position, so tab 1 gives a SchedulesFragment
                    // with curLine 1.
                    args.putInt("curLine", 0);
                    fragment = Fragment.instantiate(context, SchedulesFragment.class.getName(), args);
                    break;
                case TAB_SOUTH_LINE:
                    args.putInt("curLine", 1);
                    fragment = Fragment.instantiate(context, SchedulesFragment.class.getName(), args);
                    break;
                case TAB_WEST_LINE:
                    args.putInt("curLine", 2);
                    fragment = Fragment.instantiate(context, SchedulesFragment.class.getName(), args);
                    break;

            }
            return fragment;
        }
        @Override
        public CharSequence getPageTitle(int position){
            // As in getItem, an unknown position gives a null title.
            String title = null;

            switch(position){
                case TAB_NORTH_LINE:
                    title = context.getResources().getString(R.string.north_line);
                    break;
                case TAB_SOUTH_LINE:
                    title = context.getResources().getString(R.string.south_line);
                    break;
                case TAB_WEST_LINE:
                    title = context.getResources().getString(R.string.west_line);
                    break;
            }
            return title;
        }
    }
}
