/*
 * Feeds an expandable list: each group row is a title from groupTitles, and its children are the
 * Measurement list that childrenMap maps that title to. Both collections are held by reference, so
 * the list shows whatever they contain when it next asks the adapter. Group and child views both
 * go through row, which reuses or inflates the platform's one-line expandable item layout and sets
 * its text.
 */
package com.jaldeza.ruler.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jaldeza.ruler.modal.Measurement;

import java.util.List;
import java.util.Map;

/**
 * The drawer's rows: one group a title, and under each the measurements that childrenMap holds
 * for that title.
 */
public class MeasurementAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> groupTitles;
    private final Map<String, List<Measurement>> childrenMap;

    public MeasurementAdapter(Context context, List<String> groupTitles,
                              Map<String, List<Measurement>> childrenMap) {
        this.context = context;
        this.groupTitles = groupTitles;
        this.childrenMap = childrenMap;
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every title must be a key in childrenMap with a non-null list, even an empty one;
        // otherwise get returns null and size throws a NullPointerException.
        return childrenMap.get(groupTitles.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public Measurement getChild(int groupPosition, int childPosition) {
        return childrenMap.get(groupTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions. Child ids repeat across groups, which is allowed because
        // hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // False tells the list that ids may not survive data changes, so it does not use them to
        // keep expansion or selection state.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return row(getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        Measurement measurement = getChild(groupPosition, childPosition);
        // Builds the child label from the stored strings as they are, for example "2.54", "1.27"
        // and "cm" give "2.54 x 1.27 cm".
        return row(measurement.getWidth() + " x " + measurement.getHeight() + " "
                + measurement.getDimensions(), convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View row(String text, View convertView, ViewGroup parent) {
        // A recycled row is reused as is and only its text is replaced, so group and child rows
        // must keep sharing the same layout.
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row its layout params without
            // adding it, since the list attaches the row itself.
            convertView = LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(text);
        return convertView;
    }
}
