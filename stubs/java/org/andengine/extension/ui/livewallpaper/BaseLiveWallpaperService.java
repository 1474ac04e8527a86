// Stand-in for AndEngine's live wallpaper extension (BaseLiveWallpaperService and its GL engine),
// without rendering. Service.onCreate asks for the engine options; the first surface created runs
// onCreateResources -> onCreateScene -> onPopulateScene, then the game counts as loaded and
// resumes. Visibility resumes and pauses it; paused, the engine does not tick. Each surface size
// goes to the camera.
package org.andengine.extension.ui.livewallpaper;

import android.app.WallpaperManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.IOException;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.ui.IGameInterface;

public abstract class BaseLiveWallpaperService extends WallpaperService implements IGameInterface {
    private org.andengine.engine.Engine mEngine;
    private boolean mGameCreated;
    private boolean mGamePaused;

    @Override
    public void onCreate() {
        super.onCreate();
        mEngine = new org.andengine.engine.Engine(onCreateEngineOptions());
    }

    @Override
    public void onDestroy() {
        mEngine.stop();
        super.onDestroy();
    }

    public org.andengine.engine.Engine getEngine() {
        return mEngine;
    }

    public TextureManager getTextureManager() {
        return mEngine.getTextureManager();
    }

    public boolean isGameLoaded() {
        return mGameCreated;
    }

    public boolean isGamePaused() {
        return mGamePaused;
    }

    @Override
    public synchronized void onResumeGame() {
        mEngine.start();
        mGamePaused = false;
    }

    @Override
    public synchronized void onPauseGame() {
        mGamePaused = true;
        mEngine.stop();
    }

    /** Hook for the launcher's tap command. */
    protected void onTap(int pX, int pY) {
    }

    /** Hook for the home screen's scroll offsets. */
    protected void onOffsetsChanged(float pXOffset, float pYOffset, float pXOffsetStep, float pYOffsetStep,
            int pXPixelOffset, int pYPixelOffset) {
    }

    private void createGame() {
        if (!mGameCreated) {
            run(() -> onCreateResources(() -> run(() -> onCreateScene(pScene -> {
                mEngine.setScene(pScene);
                run(() -> onPopulateScene(pScene, () -> {
                    mGameCreated = true;
                    onResumeGame();
                }));
            }))));
        }
    }

    private void onGameVisibilityChanged(boolean pVisible) {
        if (mGameCreated) {
            if (pVisible) {
                onResumeGame();
            } else {
                onPauseGame();
            }
        }
    }

    private interface CreationStep {
        void run() throws IOException;
    }

    private static void run(CreationStep pStep) {
        try {
            pStep.run();
        } catch (IOException e) {
            throw new IllegalStateException("Creating the game failed", e);
        }
    }

    protected class BaseWallpaperGLEngine extends WallpaperService.Engine {
        private final BaseLiveWallpaperService mService;

        public BaseWallpaperGLEngine(BaseLiveWallpaperService pService) {
            mService = pService;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder pSurfaceHolder) {
            super.onSurfaceCreated(pSurfaceHolder);
            mService.createGame();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder pSurfaceHolder, int pFormat, int pWidth, int pHeight) {
            super.onSurfaceChanged(pSurfaceHolder, pFormat, pWidth, pHeight);
            mService.mEngine.getCamera().setSurfaceSize(0, 0, pWidth, pHeight);
        }

        @Override
        public void onVisibilityChanged(boolean pVisible) {
            super.onVisibilityChanged(pVisible);
            mService.onGameVisibilityChanged(pVisible);
        }

        @Override
        public void onOffsetsChanged(float pXOffset, float pYOffset, float pXOffsetStep, float pYOffsetStep,
                int pXPixelOffset, int pYPixelOffset) {
            super.onOffsetsChanged(pXOffset, pYOffset, pXOffsetStep, pYOffsetStep, pXPixelOffset, pYPixelOffset);
            mService.onOffsetsChanged(pXOffset, pYOffset, pXOffsetStep, pYOffsetStep, pXPixelOffset, pYPixelOffset);
        }

        @Override
        public Bundle onCommand(String pAction, int pX, int pY, int pZ, Bundle pExtras, boolean pResultRequested) {
            if (WallpaperManager.COMMAND_TAP.equals(pAction)) {
                mService.onTap(pX, pY);
            }
            return super.onCommand(pAction, pX, pY, pZ, pExtras, pResultRequested);
        }
    }
}
