package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid in which at most one item is checked: tapping an item checks it.
 */
public class SingleCheckGridView extends GridView {

    public SingleCheckGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    /** @return the checked item's position, or -1 when none is checked */
    public int getCheckedPosition() {
        return getCheckedItemPosition();
    }

    /** @return the checked item, or null when none is checked */
    public Object getCheckedItem() {
        int position = getCheckedItemPosition();
        return position == INVALID_POSITION ? null : getAdapter().getItem(position);
    }

    /** Checks the item at the position, as if the user had tapped it. */
    public void setDefaultCheckedPosition(int position) {
        setItemChecked(position, true);
    }
}
