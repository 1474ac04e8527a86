// Stand-in for AndEngine's TouchEvent: a pooled touch point (obtain/recycle). Only the point is
// kept; nothing here dispatches touches by action or pointer.
package org.andengine.input.touch;

import android.view.MotionEvent;

import java.util.ArrayList;

public class TouchEvent {
    private static final ArrayList<TouchEvent> POOL = new ArrayList<TouchEvent>();

    private float mX;
    private float mY;

    public static TouchEvent obtain(float pX, float pY, int pAction, int pPointerID, MotionEvent pMotionEvent) {
        TouchEvent touchEvent;
        synchronized (POOL) {
            touchEvent = POOL.isEmpty() ? new TouchEvent() : POOL.remove(POOL.size() - 1);
        }
        touchEvent.set(pX, pY);
        return touchEvent;
    }

    public static void recycle(TouchEvent pTouchEvent) {
        synchronized (POOL) {
            POOL.add(pTouchEvent);
        }
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public void set(float pX, float pY) {
        mX = pX;
        mY = pY;
    }
}
