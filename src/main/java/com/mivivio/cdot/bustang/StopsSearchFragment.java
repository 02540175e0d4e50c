/*
 * Shows every stop, grouped by line, in an expandable list and reports a tapped stop's name to the
 * hosting activity. The host must be a MapActivity, whose lines list and stopsForLine map feed the
 * adapter. It must also implement OnStopSelectedListener, which onAttach checks. The fragment
 * clears MapActivity's stopMenuIsOpen flag both when a stop is tapped and when its view is
 * destroyed.
 */
package com.mivivio.cdot.bustang;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class StopsSearchFragment extends Fragment {

    /**
     * Set in onAttach to the host activity; each stop row's click handler uses it.
     */
    private OnStopSelectedListener listener;

    private StopsListAdapter stopsAdapter;

    // Used to notify the Activity that a stop has been selected on this fragment
    public interface OnStopSelectedListener {
        void onStopSelected(String selectedStopName);
    }

    public StopsSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, at attach time, with a
            // message naming it, instead of later when a stop is tapped.
            listener = (OnStopSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnStopSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_stops_search, container, false);

        // The adapter keeps these references, so group i is lines.get(i) and its children are the
        // maps stopsForLine holds under that line's name. Each line in the list needs an entry in
        // the map.
        List<String> lines = ((MapActivity)getActivity()).lines;
        Map<String, List<Map>> stopsForLine = ((MapActivity)getActivity()).stopsForLine;

        stopsAdapter = new StopsListAdapter(getActivity(), lines, stopsForLine);

        ExpandableListView l_stopsList = (ExpandableListView) root.findViewById(R.id.stops_list);
        l_stopsList.setAdapter(stopsAdapter);

        // Expand every line group so all stops are visible
        int size = lines.size();
        // Groups start collapsed, so each index is expanded once after the adapter is set.
        for (int i = 0; i < size; i++) {
            l_stopsList.expandGroup(i);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // However the list closes (back included), the search item opens it again on the next tap.
        ((MapActivity) getActivity()).stopMenuIsOpen = false;
    }

    /**
     * Two-level adapter: groups are line names, and children are stop maps read by their "name"
     * key. Ids are plain positions, and hasStableIds is false.
     */
    private class StopsListAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<String> adapterLines;
        private Map<String, List<Map>> adapterStops;

        public StopsListAdapter(Context context, List<String> lines, Map<String, List<Map>> stops) {
            this.context = context;
            this.adapterLines = lines;
            this.adapterStops = stops;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Looks up the group's line name first, then the stop at the given position in that
            // line's list.
            return adapterStops.get(adapterLines.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, null);
            }

            // Each child map must hold the stop's display name as a String under "name", or this
            // cast fails.
            final String stopName = (String) ((Map)getChild(groupPosition, childPosition)).get("name");

            TextView t_stopName = (TextView) convertView.findViewById(android.R.id.text1);
            // Keeps the recycled row's left padding and sets the other three sides to the medium
            // dimension.
            t_stopName.setPadding(t_stopName.getPaddingLeft(), getResources().getDimensionPixelSize(R.dimen.padding_medium),
                    getResources().getDimensionPixelSize(R.dimen.padding_medium),
                    getResources().getDimensionPixelSize(R.dimen.padding_medium));
            // getDimension already returns pixels, so the size is set in px to avoid scaling it a
            // second time.
            t_stopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_body));
            t_stopName.setText(stopName);

            // The click listener is set on every bind, so a recycled row reports the stop it now
            // shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MapActivity) getActivity()).stopMenuIsOpen = false;
                    // The flag is cleared before the callback, so the host already sees the list
                    // as closed while it handles the selection.
                    listener.onStopSelected(stopName);
                }
            });

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return adapterStops.get(adapterLines.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return adapterLines.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return adapterLines.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, null);
            }

            String headerTitle = (String) getGroup(groupPosition);
            TextView t_header = (TextView) convertView.findViewById(android.R.id.text1);
            t_header.setPadding(t_header.getPaddingLeft(), getResources().getDimensionPixelSize(R.dimen.padding_small),
                    getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small));
            t_header.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_body));
            t_header.setTextColor(getResources().getColor(android.R.color.white));
            t_header.setText(headerTitle);

            // Header colors go by position, not by line name: 0 is primary, 1 north, 2 west and 3
            // south. Groups past 3 get no background set here.
            switch (groupPosition) {
                case 0:
                    t_header.setBackgroundColor(getResources().getColor(R.color.primary));
                    break;
                case 1:
                    t_header.setBackgroundColor(getResources().getColor(R.color.north_line));
                    break;
                case 2:
                    t_header.setBackgroundColor(getResources().getColor(R.color.west_line));
                    break;
                case 3:
                    t_header.setBackgroundColor(getResources().getColor(R.color.south_line));
                    break;
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning false leaves taps to each row's own click listener.
            return false;
        }
    }
}
