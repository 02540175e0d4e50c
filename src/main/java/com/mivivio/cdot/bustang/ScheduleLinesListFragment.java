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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Top level of the schedule drill-down. It reads every line from the raw "schedules" resource and
 * opens a ScheduleDirectionsListFragment for the line that is tapped.
 */
public class ScheduleLinesListFragment extends TaggedFragment {

    public static final String TAG = ScheduleLinesListFragment.class.getSimpleName();

    private ListView lv_schedule;
    private List<JSONObject> jsonObjects;
    private String colorHex;

    public static ScheduleLinesListFragment newInstance(){
        return new ScheduleLinesListFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_schedule_list, container, false);
        ((com.mivivio.android.BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_schedules);
        lv_schedule = (ListView)root.findViewById(R.id.listView);

        // change string to JSONArray
        JSONArray jsonArray;
        // The whole resource is read into one string before parsing. readLine drops the line
        // breaks, so "\n" is added back after each line. The reader is closed on every path.
        try (BufferedReader jsonReader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.schedules)))) {
            StringBuilder jsonBuilder = new StringBuilder();
            String line;

            while ((line = jsonReader.readLine()) != null) {
                jsonBuilder.append(line).append("\n");
            }

            JSONTokener tokener = new JSONTokener(jsonBuilder.toString());
            // If the resource is missing or malformed, the array is left empty and the screen
            // opens with an empty list.
            jsonArray = new JSONArray(tokener);

        } catch (Exception e) {
            e.printStackTrace();
            jsonArray = new JSONArray();
        }

        jsonObjects = new ArrayList<>();
        // Replaces the ArrayList created just above with the converted list.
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
                // Stays empty when the line lacks its colour or directions, so the next screen
                // lists no directions.
                List<JSONObject> jsonObjectList = new ArrayList<>();
                /*
                get a JSONArray -- which is a json list of json objects -- and turn it into a list
                in order to do that, get the position from the listview. jsonObjects.get(position} will get you the corpsponding value array
                of that value. in this case, that value in jsonObjects is the json object and the json object consists of an JSONArray of direction.
                so, use getJSONArray with the coorelated key. next, get the array and turn it into a list.
                 */
                try {
                    // The line colour is read first so the directions screen can draw its rows in
                    // it. The adapter also writes colorHex for every row it draws, so if
                    // "color_value" is missing here, the value from the last drawn row stays.
                    colorHex = jsonObjects.get(position).getString("color_value");
                    // "directions" holds the direction objects that the next screen lists.
                    jsonArray = jsonObjects.get(position).getJSONArray("directions");
                    jsonObjectList = changeJSONArrayToList(jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                /*
                this time, we are passing some values to the fragment related
                with those bundles. Otherwise, the fragment will be starting with null objects
                to work
                */
                Bundle localBundle = new Bundle();
                // Sent under "list" as a JSON string. ScheduleDirectionsListFragment parses it
                // back with JSONTokener.
                localBundle.putString("list", jsonObjectList.toString());
                localBundle.putString("colorHex", colorHex);

                try {
                    // The line's "title" becomes the page title of the directions screen.
                    localBundle.putString("title",jsonObjects.get(position).getString("title"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Fragment scheduleDirectionsListFragment = new ScheduleDirectionsListFragment();
                scheduleDirectionsListFragment.setArguments(localBundle);

                // save the fragment into the transaction (to make it able to have the back button)
                FragmentTransaction ft = getFragmentManager().beginTransaction();

                // Forward enter and exit animations come first, then the pair that plays when
                // going back.
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                // add together with addToBackStack keeps this list underneath, so pressing back
                // removes only the directions screen.
                ft.add(R.id.fragment_content, scheduleDirectionsListFragment);
                ft.addToBackStack(null);

                // commit to the transaction
                ft.commit();
            }
        });
        return root;
    }
    @Override
    public void onResume() {
        ((BaseActivity) getActivity()).setPageTitle(R.string.title_activity_schedules);
        super.onResume();
    }

    /**
     * Stops at the first element that is not an object and returns only the objects read before
     * it.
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

    /**
     * Row adapter for line objects. Each row is inflated fresh from row_simple_text.
     */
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
        /*
        get the view related with another layout xml, associated with the respect line in array
        we'll use a custom view.It consists of only 1 textview
        */
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.row_simple_text, parent, false);

        /*
            after inflating XML, we'll refer the textview from that
         */
            TextView textView;
            JSONObject object;



                textView = (TextView) rowView.findViewById(R.id.text);
                try {
                    object = objects.get(position);
                    String text = object.getString("title");
                    // Drawing a row also stores that row's colour in the fragment's colorHex.
                    colorHex = object.getString("color_value");
                    textView.setText(text);
                    textView.setTextColor(Color.parseColor(colorHex));


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            // Both sizes come from the host activity, so this fragment only works inside
            // ScheduleListActivity.
            textView.setHeight(((ScheduleListActivity)getActivity()).makeCellHeight(objects.size()));
            textView.setTextSize(((ScheduleListActivity)getActivity()).makeTextSize(objects.size()));
            textView.setGravity(Gravity.CENTER_VERTICAL);

        /*
        in case, you might face some situations on which there is not eneough space to work with listview
        with all the loaded data, in order to prevent it, set the fixed height per row associated with the size of items on the list divided the height of listView
        */
            return rowView;
        }

    }

}
