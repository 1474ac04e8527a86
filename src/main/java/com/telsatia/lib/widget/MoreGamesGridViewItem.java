package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.telsatia.lib.R;

/**
 * A cell of the more games grid (icon over caption); the checked cell, the app shown in the
 * detail panel, is highlighted.
 */
public class MoreGamesGridViewItem extends LinearLayout implements Checkable {

    private boolean mChecked = false;

    public MoreGamesGridViewItem(Context context) {
        super(context);
    }

    public MoreGamesGridViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        setBackgroundResource(checked ? R.color.mgames_item_checked : 0);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
