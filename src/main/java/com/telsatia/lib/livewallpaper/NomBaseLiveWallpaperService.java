/*
 * Base live wallpaper service whose engine starts the application's notification service when
 * created, logs start and stop events through the log manager when a non-preview surface is
 * created or destroyed, and turns raw touches into scroll deltas. The service itself is the touch
 * listener, so a subclass receives onScroll and onTouchEvent from its own engine. Log tags are the
 * prefix plus ".start" or ".stop", so the prefix should be set before the surface is created.
 */
package com.telsatia.lib.livewallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.manager.YGLogManager;

import org.andengine.extension.ui.livewallpaper.BaseLiveWallpaperService;

public abstract class NomBaseLiveWallpaperService extends BaseLiveWallpaperService
        implements IOnTouchListener {
    
    /**
     * Joined directly into log tags; if never set, string concatenation gives tags starting with
     * "null".
     */
    private String mLogTagPrefix;

    public String getLogTagPrefix() {
        return mLogTagPrefix;
    }
    
    public void setLogTagPrefix(String pLogTagPrefix) {
        mLogTagPrefix = pLogTagPrefix;
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        ((YGApplication) this.getApplication()).startNotificationService();
        // The engine is given this service, which it keeps as its touch listener.
        return new NomBaseWallpaperGLEngine(this);
    }

    protected class NomBaseWallpaperGLEngine extends BaseWallpaperGLEngine {

        /**
         * Distance in pixels a touch must move along either axis from the anchor before the first
         * scroll of a gesture is reported.
         */
        private static final float TRIGGER_SCROLL_MINIMUM_DISTANCE_DEFAULT = 1f;
        /**
         * Anchor point: the ACTION_DOWN position until the first report, then the position at the
         * latest report.
         */
        private float mLastX;
        private float mLastY;
        /**
         * Set by the first report in a gesture and cleared on ACTION_DOWN.
         */
        private boolean mTriggered;
        private IOnTouchListener mOnTouchListener;

        public NomBaseWallpaperGLEngine(
                NomBaseLiveWallpaperService nomBaseLiveWallpaperService) {
            super(nomBaseLiveWallpaperService);
            setTouchEventsEnabled(true);
            mOnTouchListener = nomBaseLiveWallpaperService;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder pSurfaceHolder) {
            super.onSurfaceCreated(pSurfaceHolder);
            // Preview instances are neither logged nor flushed.
            if (!isPreview()) {
                YGLogManager
                        .getInstance()
                        .addLog(mLogTagPrefix + ".start", "",
                                System.currentTimeMillis());
                YGLogManager.getInstance().postLogs();
            }
        }
        
        @Override
        public void onSurfaceDestroyed(SurfaceHolder pSurfaceHolder) {
            super.onSurfaceDestroyed(pSurfaceHolder);
            if (!isPreview()) {
                YGLogManager
                        .getInstance()
                        .addLog(mLogTagPrefix + ".stop", "",
                                System.currentTimeMillis());
                YGLogManager.getInstance().postLogs();
            }
        }

        @Override
        public void onVisibilityChanged(boolean pVisibility) {
            super.onVisibilityChanged(pVisibility);
            if (!isPreview()) {
                // Every visibility change outside preview flushes queued logs.
                YGLogManager.getInstance().postLogs();
            }
        }

        @Override
        public void onTouchEvent(MotionEvent pMotionEvent) {
            super.onTouchEvent(pMotionEvent);
            if (mOnTouchListener != null) {
                float x = pMotionEvent.getX();
                float y = pMotionEvent.getY();

                switch (pMotionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = x;
                    mLastY = y;
                    mTriggered = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Deltas are measured from the anchor, not the previous event: down at
                    // (10,10), move to (10.5,10) gives dx 0.5 and nothing is reported; move to
                    // (11.5,10) gives dx 1.5, reported, anchor becomes (11.5,10); a later move to
                    // (11.7,10) reports dx 0.2 because mTriggered is now set.
                    float dx = x - mLastX;
                    float dy = y - mLastY;

                    // Once the minimum distance has been exceeded, every further movement is reported
                    if (mTriggered
                            || Math.abs(dx) > TRIGGER_SCROLL_MINIMUM_DISTANCE_DEFAULT
                            || Math.abs(dy) > TRIGGER_SCROLL_MINIMUM_DISTANCE_DEFAULT) {
                        mOnTouchListener.onScroll(pMotionEvent, dx, dy);
                        mLastX = x;
                        mLastY = y;
                        mTriggered = true;
                    }
                    break;
                }
                // Called after any scroll report, so the listener sees onScroll before
                // onTouchEvent for the same event.
                mOnTouchListener.onTouchEvent(pMotionEvent);
            }
        }
    }
}
