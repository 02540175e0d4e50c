/*
 * Hosts NewHomeFragment as the home pane and exposes showBackgroundLoading, which posts to the UI
 * thread so background callers can toggle the indeterminate progress indicator.
 */
package com.mivivio.cdot.bustang;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;

public class HomeActivity extends BaseActivity {

    @Override
    protected TaggedFragment onCreatePane() {

        return NewHomeFragment.newInstance();
    }

    public void showBackgroundLoading (final boolean show){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(show);
            }
        });
    }

}
