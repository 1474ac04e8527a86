package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid in which a tap checks one item at a time (cells that are Checkable show it).
 */
public class SingleCheckGridView extends GridView {

    public SingleCheckGridView(Context context) {
        this(context, null);
    }

    public SingleCheckGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    /** @return the checked position, or -1 when none is checked */
    public int getCheckedPosition() {
        return getCheckedItemPosition();
    }

    /** @return the checked item, or null when none is checked */
    public Object getCheckedItem() {
        int position = getCheckedItemPosition();
        ListAdapter adapter = getAdapter();
        return position < 0 || adapter == null ? null : adapter.getItem(position);
    }

    /** Checks the item at the position, as if tapped, without a click. */
    public void setDefaultCheckedPosition(int position) {
        setItemChecked(position, true);
    }
}
