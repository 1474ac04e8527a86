package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of any items, each in a row of the given layout that a ViewBinder fills. The
 * adapter keeps its own copy of the list, so clearing it leaves the caller's list as it is.
 */
public class ContactArrayAdapter extends BaseAdapter {

    /** Fills a row (the layout's root) with its item; false leaves the row to the adapter. */
    public interface ViewBinder {
        boolean setViewValue(View view, Object data);
    }

    private final LayoutInflater mInflater;
    private final ArrayList<Object> mItems;
    private final int mLayoutId;
    private ViewBinder mViewBinder;

    public ContactArrayAdapter(Context context, List<?> items, int layoutId) {
        mInflater = LayoutInflater.from(context);
        mItems = new ArrayList<Object>(items);
        mLayoutId = layoutId;
    }

    public void setViewBinder(ViewBinder binder) {
        mViewBinder = binder;
    }

    public void clearItems() {
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Without a binder, or when it declines, a row that is a TextView shows the item's text.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(mLayoutId, parent, false);
        Object item = mItems.get(position);
        if ((mViewBinder == null || !mViewBinder.setViewValue(view, item))
                && view instanceof TextView) {
            ((TextView) view).setText(String.valueOf(item));
        }
        return view;
    }
}
