package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.telsatia.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sort drop-down of the friends list: one group, whose header shows the chosen sort type,
 * holding the sort types. Each type is a map of "id" (the child id) and "image_id" (its image).
 */
public class FriendSortTypesAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<HashMap<String, Object>> mTypes;
    private int mSelected = 0;

    public FriendSortTypesAdapter(Context context, ArrayList<HashMap<String, Object>> types) {
        mInflater = LayoutInflater.from(context);
        mTypes = types;
    }

    public void setSelectedType(int childPosition) {
        mSelected = childPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mTypes.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mTypes.get(mSelected);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mTypes.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (Integer) mTypes.get(childPosition).get("id");
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.fm_sort_type_group, parent, false);
        ((ImageView) view.findViewById(R.id.iv_sort_type))
                .setImageResource((Integer) mTypes.get(mSelected).get("image_id"));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        ImageView view = (ImageView) (convertView != null ? convertView
                : mInflater.inflate(R.layout.fm_sort_type_item, parent, false));
        view.setImageResource((Integer) mTypes.get(childPosition).get("image_id"));
        view.setSelected(childPosition == mSelected);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
