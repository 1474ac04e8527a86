package com.telsatia.lib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * A row of small views, one per gallery item (at most the view number), that marks the
 * gallery's current item: setSelection tells the listener the view selected now and the one
 * selected before.
 */
public class YGGalleryIndicator extends LinearLayout {

    public interface OnIndicatorItemSelected {
        /** @param lastView the view selected before, or null for the first selection */
        void onIndicatorItemSelected(View currentView, View lastView);
    }

    private int mViewNumber = 1;
    private BaseAdapter mAdapter;
    private OnIndicatorItemSelected mListener;
    private int mSelection = -1;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public YGGalleryIndicator(Context context) {
        super(context);
    }

    public YGGalleryIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @param number how many items the row shows at most */
    public void setViewNumber(int number) {
        mViewNumber = number;
        fill();
    }

    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        fill();
    }

    public void setOnIndicatorItemSelectedListener(OnIndicatorItemSelected listener) {
        mListener = listener;
    }

    /**
     * Marks the item at the position; a position past the row counts round from its start.
     * Marking the marked item again changes nothing.
     */
    public void setSelection(int position) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int index = (position % count + count) % count;
        if (index == mSelection) {
            return;
        }
        View last = mSelection >= 0 && mSelection < count ? getChildAt(mSelection) : null;
        mSelection = index;
        if (mListener != null) {
            mListener.onIndicatorItemSelected(getChildAt(index), last);
        }
    }

    private void fill() {
        removeAllViews();
        mSelection = -1;
        if (mAdapter == null) {
            return;
        }
        int count = Math.min(mAdapter.getCount(), mViewNumber);
        for (int i = 0; i < count; i++) {
            addView(mAdapter.getView(i, null, this),
                    new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }
}
