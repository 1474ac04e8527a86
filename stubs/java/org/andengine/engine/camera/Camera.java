// Stand-in for AndEngine's Camera (GLES2-AnchorCenter): the rectangle of the scene that fills the
// surface, y up; it updates its HUD each tick.
package org.andengine.engine.camera;

import org.andengine.engine.camera.hud.HUD;
import org.andengine.input.touch.TouchEvent;

public class Camera {
    private float mXMin;
    private float mXMax;
    private float mYMin;
    private float mYMax;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private boolean mResizeOnSurfaceSizeChanged;
    private HUD mHUD;

    public Camera(float pX, float pY, float pWidth, float pHeight) {
        set(pX, pY, pX + pWidth, pY + pHeight);
    }

    public void set(float pXMin, float pYMin, float pXMax, float pYMax) {
        mXMin = pXMin;
        mYMin = pYMin;
        mXMax = pXMax;
        mYMax = pYMax;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    public float getWidth() {
        return mXMax - mXMin;
    }

    public float getHeight() {
        return mYMax - mYMin;
    }

    public float getCenterX() {
        return (mXMin + mXMax) / 2;
    }

    public float getCenterY() {
        return (mYMin + mYMax) / 2;
    }

    public void setHUD(HUD pHUD) {
        mHUD = pHUD;
    }

    public void setResizeOnSurfaceSizeChanged(boolean pResizeOnSurfaceSizeChanged) {
        mResizeOnSurfaceSizeChanged = pResizeOnSurfaceSizeChanged;
    }

    /** The first size is only stored; a later different size rescales the rectangle around its centre if so set. */
    public void setSurfaceSize(int pSurfaceX, int pSurfaceY, int pSurfaceWidth, int pSurfaceHeight) {
        // pSurfaceX and pSurfaceY are ignored in this stub, while AndEngine's Camera also stores
        // the surface position.
        if (mSurfaceWidth == 0 && mSurfaceHeight == 0) {
            mSurfaceWidth = pSurfaceWidth;
            mSurfaceHeight = pSurfaceHeight;
        } else if (mSurfaceWidth != pSurfaceWidth || mSurfaceHeight != pSurfaceHeight) {
            if (mResizeOnSurfaceSizeChanged) {
                float halfWidth = getWidth() * pSurfaceWidth / mSurfaceWidth / 2;
                float halfHeight = getHeight() * pSurfaceHeight / mSurfaceHeight / 2;
                float centerX = getCenterX();
                float centerY = getCenterY();
                set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
            }
            mSurfaceWidth = pSurfaceWidth;
            mSurfaceHeight = pSurfaceHeight;
        }
    }

    /** Surface pixels (y down) to scene coordinates (y up), written back into the event. */
    public void convertSurfaceTouchEventToSceneTouchEvent(TouchEvent pSurfaceTouchEvent) {
        float relativeX = pSurfaceTouchEvent.getX() / mSurfaceWidth;
        float relativeY = 1 - pSurfaceTouchEvent.getY() / mSurfaceHeight;
        pSurfaceTouchEvent.set(mXMin + relativeX * getWidth(), mYMin + relativeY * getHeight());
    }

    public void onUpdate(float pSecondsElapsed) {
        if (mHUD != null) {
            mHUD.onUpdate(pSecondsElapsed);
        }
    }
}
