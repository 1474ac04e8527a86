package com.telsatia.lib.animation;

import android.view.animation.Interpolator;

/**
 * Runs past the end once and settles back on it, so a feed sliding in bounces into place.
 */
public class FeedBounceInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        // 0 at the start, 1 at the end, about 1.18 halfway through.
        return (float) (1 - (1 - t) * (1 - t) * Math.cos(2.5 * Math.PI * t));
    }
}
