package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telsatia.lib.R;

/**
 * A grid cell that shows one image, its ImageView iv_image.
 */
public class GridViewImageItem extends FrameLayout {

    public GridViewImageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @return what the cell's image shows, null while it shows nothing */
    public Drawable getImageDrawable() {
        return ((ImageView) findViewById(R.id.iv_image)).getDrawable();
    }
}
