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

/**
 * Second level of the schedule drill-down. It lists the directions of one line and opens a
 * ScheduleStationsListFragment for the direction that is tapped.
 */
public class ScheduleDirectionsListFragment extends TaggedFragment {

    public static final String TAG = ScheduleDirectionsListFragment.class.getSimpleName();

    private ListView lv_schedule;
    private JSONArray jsonArray;
    private List<JSONObject> jsonObjects;
    private String colorHex;

    private String title;

    public static ScheduleDirectionsListFragment newInstance(){
        return new ScheduleDirectionsListFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ScheduleLinesListFragment puts "colorHex", "list" and "title" into the arguments before
        // it adds this fragment.
        colorHex = this.getArguments().getString("colorHex");
        String listString = this.getArguments().getString("list");
        title = this.getArguments().getString("title");
        View root = inflater.inflate(R.layout.fragment_schedule_list_new, container, false);

        ((com.mivivio.android.BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_schedules);
        // change string to JSONArray
        try {

            // If the list string cannot be parsed, the array is left empty and the list shows no
            // rows.
            JSONTokener tokener = new JSONTokener(listString);
            jsonArray = new JSONArray(tokener);

        } catch (Exception e) {
            e.printStackTrace();
            jsonArray = new JSONArray();
        }

        lv_schedule = (ListView)root.findViewById(R.id.listView);
        jsonObjects = new ArrayList<>();
        // changeJSONArrayToList builds and returns its own list, so the ArrayList created above is
        // thrown away.
        jsonObjects = changeJSONArrayToList(jsonArray);

        /*
            now, we'll have a custom view for our default json.
         */


        ScheduleListArrayAdapter arrayAdapter = new ScheduleListArrayAdapter(getActivity(),jsonObjects);

        lv_schedule.setAdapter(arrayAdapter);
        lv_schedule.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // change JSONArray into list
                JSONArray jsonArray;
                // Stays empty when the direction has no routes array, so the next screen lists
                // no stops.
                List<JSONObject> jsonObjectList = new ArrayList<>();
                // get a JSONArray -- which is a json list of json objects -- and turn it into a list
                try {
                    // Each direction object keeps its stops under "routes". They are passed on as
                    // a JSON string because the Bundle here only carries plain strings.
                    jsonArray = jsonObjects.get(position).getJSONArray("routes");
                    jsonObjectList = changeJSONArrayToList(jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // this time, we are passing some values to the fragment related
                // with those bundles. Otherwise, the fragment will be starting with null objects
                // to work
                Bundle localBundle = new Bundle();
                localBundle.putString("list", jsonObjectList.toString());
                localBundle.putString("colorHex", colorHex);

                try {
                    // The direction name becomes the title of the next screen. If "direction" is
                    // missing, no "title" is put into the bundle.
                    localBundle.putString("title",jsonObjects.get(position).getString("direction"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Fragment scheduleStationsListFragment = new ScheduleStationsListFragment();
                scheduleStationsListFragment.setArguments(localBundle);

                // save the fragment into the transaction (to make it able to have the back button)
                FragmentTransaction ft = getFragmentManager().beginTransaction();

                // The first two animations play when moving forward and the last two when popping
                // back, so their order matters.
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                // add is used rather than replace, so this list stays underneath. With
                // addToBackStack, pressing back removes the stations list and shows this one
                // again.
                ft.add(R.id.fragment_content, scheduleStationsListFragment);
                ft.addToBackStack(null);
                // commit to the transaction
                ft.commit();
            }
        });
        return root;
    }
    @Override
    public void onResume() {
        ((BaseActivity) getActivity()).setPageTitle(title);
        // Sets the page title from the "title" argument each time this fragment resumes.
        super.onResume();
    }

    /**
     * getJSONObject throws on the first element that is not an object, and the loop stops there.
     * For example, [{a},{b},5,{c}] returns only the first two.
     */
    private List<JSONObject> changeJSONArrayToList(JSONArray jsonArray){
        // change JSONArray into a list
        List<JSONObject> jsonObjectList = new ArrayList<>();
        try {
            for(int i =0 ; i<jsonArray.length(); i++){

                jsonObjectList.add(i,jsonArray.getJSONObject(i));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObjectList;
    }

    public class ScheduleListArrayAdapter extends ArrayAdapter<JSONObject> {

        private final Context context; // current context
        private final List<JSONObject> objects; // a list of all data to be shown on a ListView

        public ScheduleListArrayAdapter(Context context, List<JSONObject> objects) {
            super(context, R.layout.row_simple_text, objects);
            this.context = context;
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // get the view related with another layout xml, associated with the respect line in array
            // we'll use a custom view.It consists of only 1 textview
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.row_simple_text, parent, false);

            /*
                after inflating XML, we'll refer the textview from that
             */
            TextView textView;

            textView = (TextView) rowView.findViewById(R.id.text);
            try {

                String text;
                text = objects.get(position).getString("direction");
                textView.setText(text);
                // Every row uses the line colour passed in as "colorHex", in a form
                // Color.parseColor reads, such as "#RRGGBB".
                textView.setTextColor(Color.parseColor(colorHex));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The content area is shared evenly between the rows: 600 px and 4 directions gives
            // rows 150 px tall. This cast requires the host activity to be ScheduleListActivity.
            textView.setHeight(((ScheduleListActivity)getActivity()).makeCellHeight(objects.size()));
            textView.setTextSize(((ScheduleListActivity)getActivity()).makeTextSize(objects.size()));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            return rowView;
        }
    }

}
