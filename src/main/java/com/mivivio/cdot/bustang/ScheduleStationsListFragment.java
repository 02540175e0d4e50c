/*
 * Shows one schedule's stations as a tappable list and opens the chosen station's departure times.
 * The argument bundle must hold "list", "colorHex" and "title" before the view is created. "list"
 * is parsed as a JSON array of objects, each with a "name" and a "times" array. The parsed objects
 * are shown by the inner adapter, and the click listener reads them again to build the arguments
 * for ScheduleTimesListFragment. That fragment is added on top of this one and put on the back
 * stack.
 */
package com.mivivio.cdot.bustang;

import android.app.Fragment;
import android.app.FragmentTransaction;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ScheduleStationsListFragment extends TaggedFragment{

    public static final String TAG = ScheduleStationsListFragment.class.getSimpleName();
    private ListView lv_schedule;
    private JSONArray jsonArray;
    private List<JSONObject> jsonObjects;

    public static ScheduleStationsListFragment newInstance(){
        return new ScheduleStationsListFragment();
    }

    private String colorHex;
    private String title;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle args) {
        // getArguments() must not be null here, or this throws. colorHex must be a string
        // Color.parseColor accepts, such as "#RRGGBB", because every row is colored with it.
        colorHex = getArguments().getString("colorHex");
        String listString = getArguments().getString("list");
        title = getArguments().getString("title");
        View root = inflater.inflate(R.layout.fragment_schedule_list_new, container, false);
        ((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_schedules);

        //convert the string to an array of stuff
        try {
            // If parsing fails for any reason, including malformed text or a top-level value that
            // is not an array, the catch uses an empty array, so the screen shows no rows.
            JSONTokener jsonTokener = new JSONTokener(listString);
            jsonArray = new JSONArray(jsonTokener);
        } catch (Exception e) {
            e.printStackTrace();
            jsonArray = new JSONArray();
        }
        // add the stations to the list
        lv_schedule = (ListView) root.findViewById(R.id.listView);
        jsonObjects = new ArrayList<JSONObject>();
        // The list keeps the elements before the first one that is not a JSON object. Adapter
        // positions and the click handler both index into this list.
        jsonObjects = changeJSONArrayToList(jsonArray);
        ScheduleListArrayAdapter arrayAdapter = new ScheduleListArrayAdapter(getActivity(), jsonObjects);
        lv_schedule.setAdapter(arrayAdapter);
        lv_schedule.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> stringAdapterView, View view, int position, long l) {
                ArrayList<String> timesStringList = new ArrayList<String>();
                try {
                    // If "times" is missing or is not an array, the exception is caught and the
                    // times screen still opens. It gets an empty list, or the entries read before
                    // the bad element.
                    JSONArray timesArray = jsonObjects.get(position).getJSONArray("times");
                    for (int i = 0; i < timesArray.length(); i++) {
                        // getString turns each element into text, so numeric times also become
                        // strings.
                        timesStringList.add(i, timesArray.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Bundle localBundle = new Bundle();
                localBundle.putStringArrayList("list", timesStringList);
                localBundle.putString("colorHex", colorHex);
                try {
                    // If "name" is missing, the bundle gets no "title", and the next screen
                    // receives a null page title.
                    localBundle.putString("title", jsonObjects.get(position).getString("name"));
                } catch (JSONException je){
                    je.printStackTrace();
                }
                Fragment scheduleTimesListFragment = new ScheduleTimesListFragment();
                scheduleTimesListFragment.setArguments(localBundle);

                // The fragment is added, not replaced, so this list stays underneath.
                // addToBackStack lets Back remove the times list, with the last two animations
                // played on the way out.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                ft.add(R.id.fragment_content, scheduleTimesListFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        return root;
    }

    /**
     * The page title is set again on every resume.
     */
    public void onResume() {
        ((BaseActivity)getActivity()).setPageTitle(title);
        super.onResume();
    }

    /**
     * Every call to getView inflates a new row and never reuses convertView.
     */
    public class ScheduleListArrayAdapter extends ArrayAdapter<JSONObject> {
        private final Context context;
        private final List<JSONObject> objects;

        public ScheduleListArrayAdapter(Context context, List<JSONObject> objects) {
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
        //each object holds two attributes, name and times
            try {
                String s = objects.get(position).getString("name");
                textView.setText(s);
                textView.setTextColor(Color.parseColor(colorHex));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Row height and text size depend on how many stations there are. The cast needs the
            // host activity to be a ScheduleListActivity, or it throws ClassCastException.
            textView.setHeight(((ScheduleListActivity)getActivity()).makeCellHeight(objects.size()));
            textView.setTextSize(((ScheduleListActivity)getActivity()).makeTextSize(objects.size()));
            textView.setGravity(Gravity.CENTER_VERTICAL);

            return rowView;
        }
    }

    /**
     * Copies elements in order until one is not a JSON object. For example, [{a},{b},5,{c}] gives
     * two objects, and the error is only printed.
     */
    private List<JSONObject> changeJSONArrayToList(JSONArray array) {
        List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < array.length(); i++) {
                jsonObjectList.add(i, array.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObjectList;
    }
}
