/*
 * An image button that switches between a select-all image and a deselect-all image. mSelected
 * records which of the two is showing, and reset returns the button to the select-all image.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.telsatia.lib.R;

public class SelectAllImageButton extends ImageButton {
    
    private boolean mSelected = false;
    
    public SelectAllImageButton(Context context) {
        this(context, null);
    }
    
    public SelectAllImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public SelectAllImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * The image is chosen from the old state before the flag flips. From false it shows
     * deselectall and becomes true.
     */
    public void toggle() {
        if (mSelected) {
            setImageResource(R.drawable.invite_btn_selectall);
        } else {
            setImageResource(R.drawable.invite_btn_deselectall);
        }
        mSelected = !mSelected;
    }
    
    public void reset() {
        mSelected = false;
        setImageResource(R.drawable.invite_btn_selectall);
    }

}
