/*
 * Builds one colored text cell per station for a schedule list, reading each station's name from a
 * list of JSON objects. Position 0 is an extra blank gray header cell, so every later position
 * reads the station at position - 1. For a few line and direction combinations, specific station
 * ids get a fixed display label instead of their JSON name.
 */
package com.mivivio.cdot.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivivio.cdot.bustang.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StationsAdapter extends BaseAdapter {

    private final List<JSONObject> routesList;
    private Context mContext;
    private final int currentLine;
    private final boolean currentDirection;
    private final int lineColor; 

    public StationsAdapter(Context context, List<JSONObject> routesList, int currentLine, boolean currentDirection, int lineColor) {
        super();
        this.mContext = context;
        this.routesList = routesList;
        this.currentLine = currentLine;
        this.currentDirection = currentDirection;
        this.lineColor = lineColor;
    }

    @Override
    public int getCount() {
        // One more than the station count, to make room for the header cell at position 0; for
        // example, 3 stations give 4 rows, and row 3 shows station index 2.
        return routesList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String station= "";
        // view to be returned

        TextView t_station = (TextView) LayoutInflater.from(mContext)
                .inflate(R.layout.box_text_view, null);
        t_station.setHeight((int) mContext.getResources().getDimension(R.dimen.schedule_box_height));

        if (position == 0) {
            t_station.setBackgroundColor(mContext.getResources().getColor(android.R.color.darker_gray));
        } else {
            t_station.setBackgroundColor(lineColor);

            try {
                station = routesList.get(position - 1).getString("name");
                // Overrides apply only when currentDirection is true and depend on currentLine; an
                // id that matches none of them keeps the name read above.
                if (currentLine == 1 && currentDirection && routesList.get(position - 1).getString("id").equals("18th_and_california")) {
                    station = "19th & STOUT";
                } else if (currentLine == 1 && currentDirection && routesList.get(position - 1).getString("id").equals("civic_center")) {
                    station = "14th & Broadway";
                }

                if (currentLine == 0 && currentDirection && routesList.get(position - 1).getString("id").equals("downtown_transit_center")) {
                    station = "Dtwn Transit Center (Transfort)";
                }

                if (currentLine == 2 && currentDirection){
                    if (routesList.get(position - 1).getString("id").equals("glenwood_springs_south")){
                        station = "West Glenwood Park and Ride";
                    }else if (routesList.get(position - 1).getString("id").equals("glenwood_springs_west")){
                        station = "South Glenwood BRT";
                    }
                }

            } catch (JSONException e) {
                // getString throws when a key is absent: a missing name leaves the cell text
                // empty, while a missing id keeps the name already read.
                e.printStackTrace();
            }

        }

        t_station.setText(station);

        return t_station;
    }
}
