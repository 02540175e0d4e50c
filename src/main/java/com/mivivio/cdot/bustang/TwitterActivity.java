/*
 * Hosts a TwitterFragment as its pane and titles the page with the Twitter activity title string.
 */
package com.mivivio.cdot.bustang;

import android.os.Bundle;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;

public class TwitterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTitle(R.string.title_activity_twitter);
    }

    @Override
    protected TaggedFragment onCreatePane() {
        return TwitterFragment.newInstance();
    }
}
