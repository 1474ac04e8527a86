package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Items of a YGGallery; subclasses make each item's view in getView. For an endless gallery it
 * repeats its items without end, so that position p shows item p modulo the number of items.
 */
public abstract class YGGalleryAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<?> mItems;
    private boolean mEndless = false;
    private int mCurrentPosition = 0;

    /**
     * @param layoutId the items' layout, which the subclass's getView inflates (0 when it names
     *            its own)
     */
    public YGGalleryAdapter(Context context, ArrayList<?> items, int layoutId) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    public void setEndless(boolean endless) {
        mEndless = endless;
    }

    /** @return the middle position that shows the first item when endless, else 0 */
    public int getEndlessOffset() {
        int n = mItems.size();
        return mEndless && n > 0 ? Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % n : 0;
    }

    @Override
    public int getCount() {
        return mEndless && !mItems.isEmpty() ? Integer.MAX_VALUE : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position % mItems.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setCurrentPosition(int position) {
        mCurrentPosition = position;
    }

    /** @return the item at the current position, or null when there are no items */
    public Object getCurrentItem() {
        return mItems.isEmpty() ? null : getItem(mCurrentPosition);
    }
}
