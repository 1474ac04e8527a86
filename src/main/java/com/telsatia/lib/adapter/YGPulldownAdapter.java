package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.telsatia.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A pull-down of one group: its header shows the selected item, and opening it lists every item
 * with the selected one checked. Each item holds "id" (Integer, the child's id) and "text"
 * (Integer, a string resource).
 */
public class YGPulldownAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<HashMap<String, Object>> mItems;
    private int mSelected;

    public YGPulldownAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    /** Selects the item at that position. */
    public void setSelectedType(int position) {
        mSelected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mItems.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mSelected < mItems.size() ? mItems.get(mSelected) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mItems.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (Integer) mItems.get(childPosition).get("id");
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.yg_pulldown_group, parent, false);
        if (mSelected < mItems.size()) {
            ((TextView) view.findViewById(R.id.tv_item)).setText(
                    (Integer) mItems.get(mSelected).get("text"));
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.yg_pulldown_item, parent, false);
        CheckedTextView tv = (CheckedTextView) view.findViewById(R.id.tv_item);
        tv.setText((Integer) mItems.get(childPosition).get("text"));
        tv.setChecked(childPosition == mSelected);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
