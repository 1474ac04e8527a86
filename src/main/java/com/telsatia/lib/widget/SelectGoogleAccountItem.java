package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * A row of SelectGoogleAccountDialog: the account's name, checked when chosen.
 */
public class SelectGoogleAccountItem extends CheckedTextView {

    public SelectGoogleAccountItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
