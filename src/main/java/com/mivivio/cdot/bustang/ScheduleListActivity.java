/*
 * Opens the schedule screens on the lines list and sizes list rows for its fragments: the content
 * area's height is split evenly among the rows, and text size follows that height, held between 18
 * and 25.
 */
package com.mivivio.cdot.bustang;

import android.os.Bundle;
import android.view.View;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;

public class ScheduleListActivity extends BaseActivity {

    @Override
    protected TaggedFragment onCreatePane() {
        return ScheduleLinesListFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    protected int makeCellHeight(int divisions){
        View view = findViewById(R.id.fragment_content);
        return view.getHeight()/divisions;
    }
    protected int makeTextSize(int divisions){
        // A 600-pixel content area with 20 rows gives 30, which is cut to 25.
        int size = makeCellHeight(divisions);
        // set min size
        if(size<18)size=18;
        // set max size
        else if(size>25)size=25;

        return size;
    }

}
