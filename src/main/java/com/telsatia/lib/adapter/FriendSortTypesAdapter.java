package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telsatia.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sort drop-down of the friends list: one group, whose header shows the chosen sort type,
 * holding the sort types. Each type is a map of "id" (the child id) and "image_id" (its image).
 */
public class FriendSortTypesAdapter extends YGPulldownAdapter {

    public FriendSortTypesAdapter(Context context, ArrayList<HashMap<String, Object>> types) {
        super(context, types);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.fm_sort_type_group, parent, false);
        ((ImageView) view.findViewById(R.id.iv_sort_type))
                .setImageResource((Integer) mItems.get(mSelected).get("image_id"));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        ImageView view = (ImageView) (convertView != null ? convertView
                : mInflater.inflate(R.layout.fm_sort_type_item, parent, false));
        view.setImageResource((Integer) mItems.get(childPosition).get("image_id"));
        view.setSelected(childPosition == mSelected);
        return view;
    }
}
