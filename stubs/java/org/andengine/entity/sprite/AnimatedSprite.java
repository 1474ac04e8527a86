// Stand-in for AndEngine's AnimatedSprite: plays tiles for given durations (ms) as the sprite is
// updated. A loop count of 0 plays once, N plays N + 1 passes, LOOP_CONTINUOUS repeats forever.
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class AnimatedSprite extends TiledSprite {
    public static final int LOOP_CONTINUOUS = -1;

    private boolean mAnimationRunning;
    private boolean mAnimationStartedFired;
    private long[] mFrameDurations;
    private int[] mFrames;
    private int mLoopCount;
    private int mRemainingLoopCount;
    private int mCurrentFrameIndex;
    private float mFrameProgressMs;
    private IAnimationListener mAnimationListener;
    /** Counts animate/stopAnimation calls, so a listener that starts or stops one ends this step. */
    private int mAnimationGeneration;

    public AnimatedSprite(float pX, float pY, ITiledTextureRegion pTiledTextureRegion,
            VertexBufferObjectManager pVertexBufferObjectManager) {
        super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
    }

    public boolean isAnimationRunning() {
        return mAnimationRunning;
    }

    /** Replaces any running animation; it starts on the next update. */
    public void animate(long[] pFrameDurations, int[] pFrames, int pLoopCount, IAnimationListener pAnimationListener) {
        if (pFrameDurations.length != pFrames.length || pFrames.length == 0) {
            throw new IllegalArgumentException("One duration is needed for each frame");
        }
        mFrameDurations = pFrameDurations;
        mFrames = pFrames;
        mLoopCount = pLoopCount;
        mRemainingLoopCount = pLoopCount;
        mAnimationListener = pAnimationListener;
        mCurrentFrameIndex = 0;
        mFrameProgressMs = 0;
        mAnimationStartedFired = false;
        mAnimationRunning = true;
        mAnimationGeneration++;
    }

    /** Stops the animation, showing the given tile; no listener is called. */
    public void stopAnimation(int pTileIndex) {
        mAnimationRunning = false;
        mAnimationGeneration++;
        setCurrentTileIndex(pTileIndex);
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        super.onManagedUpdate(pSecondsElapsed);
        if (mAnimationRunning) {
            onUpdateAnimation(pSecondsElapsed * 1000);
        }
    }

    private void onUpdateAnimation(float pMillisElapsed) {
        IAnimationListener listener = mAnimationListener;
        int generation = mAnimationGeneration;
        if (!mAnimationStartedFired) {
            mAnimationStartedFired = true;
            setCurrentTileIndex(mFrames[0]);
            if (listener != null) {
                listener.onAnimationStarted(this, mLoopCount);
                listener.onAnimationFrameChanged(this, -1, 0);
            }
            if (generation != mAnimationGeneration) {
                return;
            }
        }
        mFrameProgressMs += pMillisElapsed;
        // Every frame boundary crossed fires onAnimationFrameChanged here, so one long update can
        // fire it several times in a row, while AndEngine works the frame out from the total
        // progress and reports at most one change per update.
        while (generation == mAnimationGeneration && mFrameProgressMs >= mFrameDurations[mCurrentFrameIndex]) {
            mFrameProgressMs -= mFrameDurations[mCurrentFrameIndex];
            int oldFrameIndex = mCurrentFrameIndex;
            if (oldFrameIndex + 1 < mFrames.length) {
                mCurrentFrameIndex++;
            } else if (mLoopCount == LOOP_CONTINUOUS || --mRemainingLoopCount >= 0) {
                mCurrentFrameIndex = 0;
                if (listener != null) {
                    listener.onAnimationLoopFinished(this, mRemainingLoopCount, mLoopCount);
                }
                if (generation != mAnimationGeneration) {
                    return;
                }
            } else {
                // Stopped before the listener runs, so that it may start another animation.
                mAnimationRunning = false;
                if (listener != null) {
                    listener.onAnimationFinished(this);
                }
                return;
            }
            setCurrentTileIndex(mFrames[mCurrentFrameIndex]);
            if (listener != null) {
                listener.onAnimationFrameChanged(this, oldFrameIndex, mCurrentFrameIndex);
            }
        }
    }

    public interface IAnimationListener {
        void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount);

        void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex);

        void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount);

        void onAnimationFinished(AnimatedSprite pAnimatedSprite);
    }
}
