package com.telsatia.lib.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

/**
 * The more games screen's close button. It stays hidden and disabled until the screen activates
 * it, then fades in.
 */
public class MoreGamesCloseButton extends ImageButton {

    private static final long FADE_IN_MILLIS = 500;

    public MoreGamesCloseButton(Context context) {
        this(context, null);
    }

    public MoreGamesCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.INVISIBLE);
        setEnabled(false);
    }

    /** Shows the button and lets it be pressed once the activity's window is up. */
    public void activate(Activity activity) {
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation fade = new AlphaAnimation(0f, 1f);
                fade.setDuration(FADE_IN_MILLIS);
                setVisibility(View.VISIBLE);
                setEnabled(true);
                startAnimation(fade);
            }
        });
    }
}
