/*
 * Builds a timetable screen for one line. onCreate reads a stations array and a trains object from
 * raw JSON resources and keeps the chosen line's stops. onCreateView then fills a stops list
 * beside a TableLayout grid: one header row of train names, then one row per stop. The stop list,
 * the line index and a per-line direction flag are shared state, and the list order, the adapter
 * and the grid are all built from them. Picking the other direction button flips the flag,
 * reverses the stops in place and rebuilds both the adapter and the grid, so they show the same
 * direction.
 */
package com.mivivio.cdot.bustang;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;
import com.mivivio.cdot.adapters.StationsAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows one line's stops beside a timetable grid. The line index comes from the "curLine"
 * argument; 0 to 2 map to "north", "south" and "west" in trains, and 3 is
 * TAB_WEST_INTERROUTE_LINE, which also reads "west".
 */
public class SchedulesFragment extends TaggedFragment {

    public static final String TAG = SchedulesFragment.class.getSimpleName();
    private static final int LINE_COUNT = 4;
    private static final int TAB_NORTH_LINE = 0;
    private static final int TAB_SOUTH_LINE = 1;
    private static final int TAB_WEST_LINE = 2;
    private static final int TAB_WEST_INTERROUTE_LINE = 3;
    /**
     * Top-level stations array; element n is the array of stop objects for line index n.
     */
    private JSONArray jsonArray;
    /**
     * Timetables keyed "north", "south" and "west", each holding per-direction arrays of trains.
     */
    private JSONObject trainsJson;
    /**
     * Stops in the order shown. The adapter and the grid rows both read this list, and a direction
     * change reverses it in place, so grid row i+1 matches list item i.
     */
    private List<JSONObject> jsonObjectStopsList;
    /**
     * Raw stop array for the current line; its length fixes the grid's row count, which is the
     * number of stops plus one header row.
     */
    private JSONArray currentSchedules;
    private int currentLine;
    /**
     * One flag per line index: false means northbound or eastbound, and true means southbound or
     * westbound. Only the slot for currentLine is read or changed, and every slot starts false.
     */
    private boolean[] currentDirection;
    private ListView stopsListView;
    private RadioGroup directionSegmentedControl;
    private RadioButton leftDirectionButton;
    private RadioButton rightDirectionButton;
    private TableLayout tableView;
    /**
     * Line color set in onCreateView. The adapter and the grid's header cells both use it, so it
     * must be set before either is built.
     */
    private int currentColor;

    public SchedulesFragment() {
        // Required empty public constructor
    }

    public static SchedulesFragment newInstance() {
        return new SchedulesFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 when "curLine" is absent, which selects the north line.
        currentLine = getArguments().getInt("curLine");
        currentDirection = new boolean[LINE_COUNT];
        // initialLoad must run first because loadStopsFile indexes into the stations array it
        // fills. Both run before onCreateView, which needs the stop list and the trains object.
        initialLoad();
        loadStopsFile(currentLine);
    }

    /**
     * Reads the raw stations file as an array indexed by line, and the raw trains file as an
     * object keyed by line name. If stations fails to read or parse, it is left as an empty array,
     * so loadStopsFile finds no stops; if trains fails, it is an empty object, so no timetable is
     * found.
     */
    private void initialLoad() {
        /*Directly get JSON Array*/
        try (BufferedReader jsonReader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.stations)))) {
            StringBuilder jsonBuilder = new StringBuilder();
            // Reads the resource line by line and re-adds the newline that readLine strips, so the
            // parser gets the same text as the file.
            for(String line = jsonReader.readLine(); line != null; line = jsonReader.readLine()){
                jsonBuilder.append(line).append("\n");
            }
            JSONTokener tokener = new JSONTokener(jsonBuilder.toString());
            jsonArray = new JSONArray(tokener);
        }catch (Exception ex) {
            ex.printStackTrace();
            jsonArray = new JSONArray();
        }

        /*Directly get JSON Object*/
        try (BufferedReader jsonReader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.trains)))) {
            StringBuilder jsonBuilder = new StringBuilder();
            for(String line = jsonReader.readLine(); line != null; line = jsonReader.readLine()){
                jsonBuilder.append(line).append("\n");
            }

            trainsJson = new JSONObject(jsonBuilder.toString());
        }catch (Exception ex) {
            ex.printStackTrace();
            trainsJson = new JSONObject();
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_schedule, container, false);
        // Inflate the layout for this fragment
        directionSegmentedControl = (RadioGroup) root.findViewById(R.id.directionSegmentedControl);
        // The listener fires when the checked button changes. The flag is toggled rather than read
        // from checkedId; with two buttons, each change is a switch to the other one.
        directionSegmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d(TAG, "Direction Checked; old dir: " + currentDirection[currentLine]);
                currentDirection[currentLine] = !currentDirection[currentLine];
                // Reversing keeps the list order matching the travel direction; for example, stops
                // A, B, C become C, B, A. The grid rows follow because loadTableView reads the
                // same list.
                Collections.reverse(jsonObjectStopsList);
                // A new adapter is built instead of notifying the old one, because the direction
                // flag is passed to its constructor.
                StationsAdapter stationsAdapter = new StationsAdapter(getActivity(), jsonObjectStopsList, currentLine, currentDirection[currentLine], currentColor);
                stopsListView.setAdapter(stationsAdapter);
                try {
                    loadTableView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        leftDirectionButton = (RadioButton) root.findViewById(R.id.leftDirectionButton);
        rightDirectionButton = (RadioButton) root.findViewById(R.id.rightDirectionButton);

        TextView scheduleDaysTextView = (TextView) root.findViewById(R.id.scheduleDaysTextView);

        View swipeLeftView = root.findViewById(R.id.swipe_left_view);

        // Chooses the day label and the line color. The default branch, index 3, takes the west
        // color and leaves the day label as the layout sets it.
        switch(currentLine) {
            case TAB_NORTH_LINE:
                scheduleDaysTextView.setText(R.string.monday_friday_text_schedules);
                currentColor = getResources().getColor(R.color.north_line);
                break;
            case TAB_SOUTH_LINE:
                scheduleDaysTextView.setText(R.string.monday_friday_text_schedules);
                currentColor = getResources().getColor(R.color.south_line);
                break;
            case TAB_WEST_LINE:
                scheduleDaysTextView.setText(R.string.daily_schedule);
                currentColor = getResources().getColor(R.color.west_line);
                // The west line drops the swipe hint from its parent; the cast requires that
                // parent to be a LinearLayout.
                if (swipeLeftView != null) {
                    ((LinearLayout)swipeLeftView.getParent()).removeView(swipeLeftView);
                }
                break;
            default:
                currentColor = getResources().getColor(R.color.west_line);
                break;
        }

        stopsListView = (ListView) root.findViewById(R.id.stopsListView);
        StationsAdapter stationsAdapter = new StationsAdapter(getActivity(), jsonObjectStopsList, currentLine, currentDirection[currentLine], currentColor);
        stopsListView.setAdapter(stationsAdapter);


        tableView = (TableLayout) root.findViewById(R.id.tableView);
        // A missing trains key or direction array throws here. The error is only printed, and the
        // screen still shows the stop list.
        try {
            loadTableView();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Indexes 0 and 1 run north and south; 2 and 3 run east and west, matching the keys
        // loadTableView reads.
        if(currentLine < TAB_WEST_LINE){
            leftDirectionButton.setText(getActivity().getString(R.string.northbound));
            rightDirectionButton.setText(getActivity().getString(R.string.southbound));
        }else {
            leftDirectionButton.setText(getActivity().getString(R.string.eastbound));
            rightDirectionButton.setText(getActivity().getString(R.string.westbound));
        }

        ((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_schedules);

        return root;
    }

    /**
     * Fills the stop list and currentSchedules for one line index. When the stations array has no
     * array at that index, both stay empty. An entry that is not an object is printed and skipped.
     */
    private void loadStopsFile(int lineNumber) {
        jsonObjectStopsList = new ArrayList<JSONObject>();
        currentSchedules = new JSONArray();

        try {
            currentSchedules = jsonArray.getJSONArray(lineNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for(int i=0; i < currentSchedules.length(); i++){
            try {
                jsonObjectStopsList.add(currentSchedules.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Rebuilds the grid for the current line and direction. Columns are the trains in that
     * direction's array, row 0 holds train names on the line color, and each later row holds the
     * time that train lists for the matching stop. A JSONException from a missing key goes to the
     * caller; when it comes from the lookups, which run before removeAllViews, the old grid stays
     * as it was.
     */
    private void loadTableView() throws JSONException {
        int numberOfRows = 0;
        numberOfRows += (currentSchedules.length() + 1);
        int numberOfCols = 0;
        JSONObject lineSchedule = null;

        Log.d(TAG, "loadTableView; currentDirection is: " + currentDirection);
        Log.d(TAG, "loadTableView; Current line is: " + currentLine);
        switch(currentLine){
            case TAB_NORTH_LINE:
                lineSchedule = trainsJson.getJSONObject("north");
                break;
            case TAB_SOUTH_LINE:
                lineSchedule = trainsJson.getJSONObject("south");
                break;
            // The interroute line runs on the west line's timetable.
            case TAB_WEST_INTERROUTE_LINE:
            case TAB_WEST_LINE:
                lineSchedule = trainsJson.getJSONObject("west");
        }

        JSONArray lineDirectionSchedule = null;
        // Indexes below TAB_WEST_LINE read "northbound" or "southbound"; the west and interroute
        // lines read "eastbound" or "westbound".
        if(currentLine < TAB_WEST_LINE) {

            if (!currentDirection[currentLine]){
                lineDirectionSchedule = lineSchedule.getJSONArray("northbound");
            } else {
                lineDirectionSchedule = lineSchedule.getJSONArray("southbound");
            }
        }else{
            if (!currentDirection[currentLine]){
                lineDirectionSchedule = lineSchedule.getJSONArray("eastbound");
            } else {
                lineDirectionSchedule = lineSchedule.getJSONArray("westbound");
            }
        }

        if(lineDirectionSchedule!= null){
            numberOfCols = lineDirectionSchedule.length();
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int widthPixels = displaymetrics.widthPixels;

        // Old rows are removed first, because each call appends a full new set of rows.
        tableView.removeAllViews();
        tableView.setStretchAllColumns(true);
        tableView.bringToFront();
        // Row 0 is the header, and row i for i of 1 or more is stop i-1 of jsonObjectStopsList.
        // For example, 5 stops and 8 trains give 6 rows of 8 cells.
        for (int i = 0; i < numberOfRows; i++) {
            TableRow tr = new TableRow(getActivity());
            for (int j = 0; j < numberOfCols; j++) {
                String time = "";
                Boolean timeFound = false;
                TextView cell = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.table_box_view, null);

                JSONObject singleTrain = lineDirectionSchedule.getJSONObject(j);
                if(i!=0){
                    cell.setBackgroundColor(getResources().getColor(android.R.color.white));
                    cell.setTextColor(getResources().getColor(android.R.color.primary_text_light));
                    JSONArray singleTrainStations = singleTrain.getJSONArray("stations");
                    for (int k = 0; k< singleTrainStations.length(); k++){
                        // Stops are matched by their "id" string, and the first station entry with
                        // that id gives the time. If a train has no entry for the stop, time stays
                        // empty and the cell shows "-".
                        if(jsonObjectStopsList.get(i-1).getString("id").equals(singleTrainStations.getJSONObject(k).getString("id"))){
                            time = singleTrainStations.getJSONObject(k).getString("time");
                            timeFound = true;
                            break;
                        }
                    }
                }else{
                    cell.setBackgroundColor(currentColor);
                    cell.setTextColor(getResources().getColor(android.R.color.white));
                    // The header text is the train name. timeFound stays false, so the name is
                    // shown as it is instead of being parsed as a time.
                    time = singleTrain.getString("name");
                }

                // Only times found for a stop are formatted. "D" is shown unchanged.
                if (timeFound && !TextUtils.isEmpty(time) && !time.equals("D")){
                    try {
                        // Times are read as 24-hour HHMM numbers. For example, "1430" parses to
                        // 1430, giving hour 14, "PM", hour string "2" and minutes "30", so the
                        // cell shows "2:30PM".
                        int hour = Integer.parseInt(time) / 100;
                        String amPm = "AM";
                        String hourString;
                        if(hour >= 12){
                            amPm = "PM";
                        }
                        // Hour 0 shows as 12; for example, "0015" parses to 15, giving hour 0 and
                        // "12:15AM". Hour 12 stays "12" with "PM".
                        if(hour == 0){
                            hourString = "12";
                        }else{
                            if(hour>12){
                                hourString = String.valueOf(hour - 12);
                            }else{
                                hourString = String.valueOf(hour);
                            }
                        }

                        // Minutes come from the last two characters of the original string, so a
                        // leading zero such as the one in "0605" is kept.
                        String minuteString = time.substring(time.length()-2);

                        cell.setText(hourString + ":" + minuteString + amPm);
                    } catch (NumberFormatException e) {
                        // Text that does not parse as a number is shown raw.
                        cell.setText(time);
                    }
                }else if(!TextUtils.isEmpty(time)){
                    cell.setText(time);
                }else{
                    // A stop the train does not serve, or a header with an empty name, shows "-".
                    cell.setText("-");
                }

                // Every cell gets the same fixed size from dimensions, so the columns line up
                // across rows.
                cell.setWidth((int) getResources().getDimension(R.dimen.schedule_box_width));
                cell.setHeight((int) getResources().getDimension(R.dimen.schedule_box_height));

                tr.addView(cell);
            }
            tableView.addView(tr);
        }

    }


}
