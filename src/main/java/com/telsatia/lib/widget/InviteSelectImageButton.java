/*
 * Image button with a checked flag, showing invite_btn_check when checked and invite_btn_add
 * otherwise. It starts unchecked with the add image set in its constructor.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import com.telsatia.lib.R;

public class InviteSelectImageButton extends ImageButton implements Checkable {

    private boolean mIsChecked = false;
    
    public InviteSelectImageButton(Context context) {
        this(context, null);
    }
    public InviteSelectImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public InviteSelectImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		init();
    }
    private void init(){
    	setImageResource(R.drawable.invite_btn_add);
    }
    public boolean isChecked() {
        return mIsChecked;
    }
    /**
     * The image is reset on every call, even when the flag does not change, so it always matches
     * isChecked().
     */
    public void setChecked(boolean checked) {
    	mIsChecked = checked;
        if (isChecked()) {
            setImageResource(R.drawable.invite_btn_check);
        } else {
        	setImageResource(R.drawable.invite_btn_add);
        }
    }
    public void toggle() {
        setChecked(!isChecked());
    }

}
