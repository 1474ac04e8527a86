package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The sliding strip of category tabs in MoreGamesTabBar; the selected tab is the current one.
 */
public class MoreGamesTabSlider extends YGGallery {

    public MoreGamesTabSlider(Context context) {
        super(context);
    }

    public MoreGamesTabSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @return the selected tab's position, or -1 when there are no tabs */
    public int getCurrentPosition() {
        return getSelectedItemPosition();
    }
}
