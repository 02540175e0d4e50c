/*
 * Shows a list of time strings, taken from the "list" argument, in the color from "colorHex". The
 * page title comes from "title" and is set once, when the view is created. Tapping a row does
 * nothing. ScheduleStationsListFragment fills these arguments when a station is tapped.
 */
package com.mivivio.cdot.bustang;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleTimesListFragment extends TaggedFragment {

    public static final String TAG = ScheduleTimesListFragment.class.getSimpleName();
    private ListView lv_schedule;
    private JSONArray jsonArray;
    private List<JSONObject> jsonObjects;

    public static ScheduleTimesListFragment newInstance() {
        return new ScheduleTimesListFragment();
    }

    private String colorHex;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle args) {
        colorHex = getArguments().getString("colorHex");
        // "list" must be present, because the adapter gets its row count from this list.
        ArrayList<String> arrayList = getArguments().getStringArrayList("list");
        ((BaseActivity)getActivity()).setPageTitle(getArguments().getString("title"));
        View root = inflater.inflate(R.layout.fragment_schedule_list_new, container, false);
        ((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_schedules);
        lv_schedule = (ListView) root.findViewById(R.id.listView);
        // The adapter shares this list and does not copy it. Each string becomes one row.
        ScheduleListArrayAdapter arrayAdapter = new ScheduleListArrayAdapter(getActivity(), arrayList);
        lv_schedule.setAdapter(arrayAdapter);
        lv_schedule.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> stringAdapterView, View view, int position, long l) {
                //nothing happens
            }
        });



        return root;
    }

    /**
     * Each row is inflated fresh on every call. Height and text size depend on the total number of
     * times, so longer lists get different cell sizes.
     */
    public class ScheduleListArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> objects;

        public ScheduleListArrayAdapter(Context context, ArrayList<String> objects) {
            super(context, R.layout.row_simple_text, objects);
            this.context = context;
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 1. Create inflater
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // 2. Get rowView from inflater

            View rowView;

            rowView = inflater.inflate(R.layout.row_simple_text, parent,
                    false);

            TextView textView = (TextView) rowView.findViewById(R.id.text);
            // toString on a String returns that same string.
            String s = objects.get(position).toString();
            textView.setText(s);
            // colorHex must parse as a color, or every row throws.
            textView.setTextColor(Color.parseColor(colorHex));
            // The host activity must be a ScheduleListActivity, or this cast throws
            // ClassCastException.
            textView.setHeight(((ScheduleListActivity) getActivity()).makeCellHeight(objects.size()));
            textView.setTextSize(((ScheduleListActivity) getActivity()).makeTextSize(objects.size()));
            textView.setGravity(Gravity.CENTER_VERTICAL);

            return rowView;
        }
    }
}
