/*
 * Horizontal tab bar tied to a ViewPager. setViewPager builds one equal-width TextView per adapter
 * page inside an inner TabStrip and registers a listener on the pager. Tapping a tab sets the
 * pager's current item. Page changes redraw the strip, scroll the selected tab into view and are
 * passed on to an optional outside listener. TabStrip draws the dividers and the underline itself,
 * and only when both a colorizer and a pager are set.
 */
package com.mivivio.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs, one per page title of a ViewPager. A tap on a tab selects its page, and the
 * selected tab is underlined in the colorizer's indicator colour, with dividers in its divider
 * colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies colours by tab position; getDividerColor is asked with the index of the tab to the
     * left of each divider.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private TabColorizer tabColorizer;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width, so the weighted tabs share the full
        // width when they fit.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * The pager must already have its adapter, since its count and titles are read here. Each call
     * clears the old tabs and registers a new InternalPageListener on the pager.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        tabStrip.removeAllViews();
        viewPager.addOnPageChangeListener(new InternalPageListener());
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            int padding = Utilities.dpToPx(12, getContext());
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // Copied into a final local so that each click listener keeps its own index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip's width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private class InternalPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.invalidate();
            View tab = tabStrip.getChildAt(position);
            if (tab != null) {
                // Scrolls so the selected tab's left edge sits at the left of the visible area, as
                // far as the scroll range allows.
                smoothScrollTo(tab.getLeft(), 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; clearing this flag lets the dividers and the
            // underline be drawn.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (tabColorizer == null || viewPager == null) {
                return;
            }
            int height = getHeight();
            int thickness = Utilities.dpToPx(3, getContext());
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                if (i > 0) {
                    paint.setColor(tabColorizer.getDividerColor(i - 1));
                    // A one-pixel vertical line at the tab's left edge covering the middle half of
                    // the height; with a height of 96 px it spans y 24 to 72.
                    canvas.drawRect(tab.getLeft(), height / 4, tab.getLeft() + 1, height * 3 / 4, paint);
                }
                if (i == viewPager.getCurrentItem()) {
                    paint.setColor(tabColorizer.getIndicatorColor(i));
                    // Underline across the selected tab, 3 dp thick after Utilities.dpToPx
                    // conversion, along the strip's bottom edge.
                    canvas.drawRect(tab.getLeft(), height - thickness, tab.getRight(), height, paint);
                }
            }
        }
    }
}
