package com.telsatia.lib.livewallpaper;

import android.view.MotionEvent;

/**
 * Receives the wallpaper engine's touch stream. onScroll carries deltas measured from the last
 * reported position, not from the first touch.
 */
public interface IOnTouchListener{
    
    /**
     * Callback for every touch event received by the wallpaper engine.
     * @param pMotionEvent pass down motion event for more info
     */
    public void onTouchEvent(MotionEvent pMotionEvent);
    
    /**
     * Callback for a scroll movement since the last reported position.
     * @param pMotionEvent pass down motion event for more info
     * @param pXScroll change in x axis
     * @param pYScroll change in y axis
     */
    public void onScroll(MotionEvent pMotionEvent, float pXScroll, float pYScroll);

    
}
