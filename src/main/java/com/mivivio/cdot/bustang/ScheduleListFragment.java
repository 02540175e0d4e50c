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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Drill-down in a single ListView that swaps adapters instead of adding fragments. The level field
 * records the depth: 1 lines, 2 directions, 3 routes, 4 times.
 */
public class ScheduleListFragment extends TaggedFragment {

    public static final String TAG = ScheduleListFragment.class.getSimpleName();

    private ListView lv_schedule;

    //--------------
    /*
    Those related variables we are going to use to store to make the data into a custom view
     */
    private short level;
    private List<JSONObject> jsonObjects;
    /**
     * Set from "color_value" when a line is tapped, and also by each line row as it is drawn. The
     * deeper levels and the times adapter colour their text with it.
     */
    private String colorHEX;
    private String color;
    //--------------





    public static ScheduleListFragment newInstance(){
        return new ScheduleListFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_schedule_list, container, false);

        ((com.mivivio.android.BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_schedules);

        lv_schedule = (ListView)root.findViewById(R.id.listView);

        // change string to JSONArray
        JSONArray jsonArray;
        // The raw resource is read into one string. "\n" is added back because readLine strips it.
        // The reader is closed on every path.
        try (BufferedReader jsonReader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.schedules)))) {
            StringBuilder jsonBuilder = new StringBuilder();
            String line;

            while ((line = jsonReader.readLine()) != null) {
                jsonBuilder.append(line).append("\n");
            }

            JSONTokener tokener = new JSONTokener(jsonBuilder.toString());
            // level is set to 1 only when parsing succeeds. On failure it keeps its default 0 and
            // the list is empty.
            jsonArray = new JSONArray(tokener);

            // default setting
            level =1;

        } catch (Exception e) {
            e.printStackTrace();
            jsonArray = new JSONArray();
        }

        /*

        ListView doesn't accept an JSONArray for its item so it should be transformed into a new list.
        After that, when user click any item on the list, we are going to check if this is the last step of level
        if it it not, just display the next subject

         */

        // get Objects into List from JSONArray l
        jsonObjects = new ArrayList<>();
        // Replaces the empty ArrayList created above.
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


                // Each tap goes one level deeper: a line opens its "directions", a direction opens
                // its "routes", and a route opens its "times". Level 4 has no branch, so tapping a
                // time does nothing.
                if(level==1){
                    try {
                        //First, lets' get the color data so that when we are going to show data all according to this color.
                        // get a JSONArray -- which is a json list of json objects -- and turn it into a list
                        colorHEX = jsonObjects.get(position).getString("color_value");
                        // If a key is missing, jsonObjects and level stay as they are and the same
                        // list is bound again.
                        jsonArray = jsonObjects.get(position).getJSONArray("directions");
                        // set the list with the new element
                        jsonObjects = changeJSONArrayToList(jsonArray);
                        // move on to the directions level
                        level +=1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // bind new list objects
                    ScheduleListArrayAdapter arrayAdapter = new ScheduleListArrayAdapter(getActivity(), jsonObjects);
                    // A new adapter is needed because the old one still holds the previous list,
                    // and getView picks which key to read from level.
                    lv_schedule.setAdapter(arrayAdapter);
                }else if (level ==2){
                    try {
                        // If "routes" is missing, level stays at 2 and the directions list is
                        // bound again.
                        jsonArray = jsonObjects.get(position).getJSONArray("routes");
                        // set the list with the new element
                        jsonObjects = changeJSONArrayToList(jsonArray);
                        // move on to the routes level
                        level +=1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // bind new list objects
                    ScheduleListArrayAdapter arrayAdapter = new ScheduleListArrayAdapter(getActivity(), jsonObjects);
                    lv_schedule.setAdapter(arrayAdapter);

                }else if(level == 3){
                    try {
                        // Times are plain strings, so a String adapter takes the place of the JSON
                        // one.
                        jsonArray = jsonObjects.get(position).getJSONArray("times");

                        List<String>  times = new ArrayList<>();
                        // change JSONArray into a list
                        for(int i =0 ; i<jsonArray.length(); i++){
                            // we add a new object into array list as time
                            times.add(i,jsonArray.getString(i));
                        }

                        // bind new list objects
                        ScheduleTimesListArrayAdapter arrayAdapter = new ScheduleTimesListArrayAdapter(getActivity(), times);
                        lv_schedule.setAdapter(arrayAdapter);

                        // we aren't gonna use json objects anymore

                        // move on to the times level
                        level +=1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        return root;
    }

    private List<JSONObject> changeJSONArrayToList(JSONArray jsonArray){
        // change JSONArray into a list
        List<JSONObject> jsonObjectList = new ArrayList<>();
        try {
            for(int i =0 ; i<jsonArray.length(); i++){

                // Stops at the first element that is not an object and returns the objects read
                // before it.
                jsonObjectList.add(i,jsonArray.getJSONObject(i));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObjectList;
    }

    /**
     * Row adapter for levels 1 to 3. The field it shows depends on the fragment's current level.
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
            // get the view related with another layout xml, associated with the respect line in array
            // we'll use a custom view.It consists of only 1 textview
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.row_simple_text, parent, false);

            /*
                after inflating XML, we'll refer the textview from that
             */
            TextView textView;
            JSONObject object;

            textView = (TextView) rowView.findViewById(R.id.text);
            // according to our level, let's change the text that is going to be shown on the screen
            if(level == 1){
                try {
                    // Line rows show "title" in the line's own "color_value".
                    object = objects.get(position);
                    String text = object.getString("title");
                    // Each line row overwrites colorHEX as it is drawn, so until a line is tapped
                    // it holds the colour of the last row drawn.
                    colorHEX = object.getString("color_value"); // set this color value so we'll use it letter.
                    textView.setText(text);
                    textView.setTextColor(Color.parseColor(colorHEX));


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else if (level == 2){
                try {
                    String text;
                    // Direction rows use the colour saved when the line was tapped.
                    text = objects.get(position).getString("direction");
                    textView.setText(text);
                    textView.setTextColor(Color.parseColor(colorHEX));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else if(level == 3){
                try {
                    String text;
                    // Route rows show "name".
                    text = objects.get(position).getString("name");
                    textView.setText(text);
                    textView.setTextColor(Color.parseColor(colorHEX));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(level ==4){
                // at this level, the times are shown by ScheduleTimesListArrayAdapter instead
                textView.setText(objects.get(position).toString());
                textView.setTextColor(Color.parseColor(colorHEX));

            }

            // set the fixed height per row associated with the size of items on the list divided the height of listView
            textView.setHeight(makeCellHeight(objects.size()));
            // setTextSize(float) takes scaled pixels (sp), so the size is 18 to 25 sp.
            textView.setTextSize(makeTextSize(objects.size()));
            textView.setGravity(Gravity.CENTER_VERTICAL);

        /*
        in case, you might face some situations on which there is not eneough space to work with listview
        with all the loaded data, in order to prevent it, set the fixed height per row associated with the size of items on the list divided the height of listView
        */
            return rowView;
        }

    }

    /**
     * Reads the activity's content container. The height is only known after layout, and
     * getHeight() returns 0 before that. For example, 800 px and 8 rows gives 100.
     */
    private int makeCellHeight(int divisions){
        View view = getActivity().findViewById(R.id.fragment_content);
        return view.getHeight()/divisions;
    }
    /**
     * The size is held between 18 and 25, so 100 becomes 25 and 10 becomes 18.
     */
    private int makeTextSize(int divisions){
        int size = makeCellHeight(divisions);
        // set min size
        if(size<18)size=18;
        // set max size
        else if(size>25)size=25;

        return size;
    }

    /**
     * Adapter for the last level. It shows each time string on one row.
     */
    public class ScheduleTimesListArrayAdapter extends ArrayAdapter<String> {

        private final Context context; // current context
        private final List<String> times; // a list of all data to be shown on a ListView

        public ScheduleTimesListArrayAdapter(Context context, List<String> times) {
            super(context, R.layout.row_simple_text, times);
            this.context = context;
            this.times = times;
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
            textView.setText(times.get(position));
            // colorHEX still holds the colour of the line tapped at level 1.
            textView.setTextColor(Color.parseColor(colorHEX));
            // set the fixed height per row associated with the size of items on the list divided the height of listView
            textView.setHeight(makeCellHeight(times.size()));
            textView.setTextSize(makeTextSize(times.size()));
            textView.setGravity(Gravity.CENTER_VERTICAL);

        /*
        in case, you might face some situations on which there is not eneough space to work with listview
        with all the loaded data, in order to prevent it, set the fixed height per row associated with the size of items on the list divided the height of listView
        */
            return rowView;
        }

    }
}
