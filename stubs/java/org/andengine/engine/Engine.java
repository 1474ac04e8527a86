// Stand-in for AndEngine's Engine, without rendering. While running it ticks on the main Looper
// (a Handler posts the next tick every UPDATE_INTERVAL_MS), so the Looper's clock drives it. Each
// tick runs the runnables queued by runOnUpdateThread (FIFO), then the scene, then the camera (HUD).
package org.andengine.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Engine {
    public static final long UPDATE_INTERVAL_MS = 1000 / 60;

    private final Camera mCamera;
    private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
    private final TextureManager mTextureManager = new TextureManager();
    private final ArrayList<Runnable> mUpdateThreadRunnables = new ArrayList<Runnable>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            onUpdate((now - mLastTickMillis) / 1000f);
            mLastTickMillis = now;
            postTick();
        }
    };
    private Scene mScene;
    private boolean mRunning;
    private long mLastTickMillis;

    public Engine(EngineOptions pEngineOptions) {
        mCamera = pEngineOptions.getCamera();
    }

    public Camera getCamera() {
        return mCamera;
    }

    public VertexBufferObjectManager getVertexBufferObjectManager() {
        return mVertexBufferObjectManager;
    }

    public TextureManager getTextureManager() {
        return mTextureManager;
    }

    public Scene getScene() {
        return mScene;
    }

    public void setScene(Scene pScene) {
        mScene = pScene;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public synchronized void start() {
        if (!mRunning) {
            mRunning = true;
            mLastTickMillis = SystemClock.uptimeMillis();
            postTick();
        }
    }

    public synchronized void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }

    /** Runs the runnable at the start of the next tick; ticks happen only while the engine runs. */
    public void runOnUpdateThread(Runnable pRunnable) {
        synchronized (mUpdateThreadRunnables) {
            mUpdateThreadRunnables.add(pRunnable);
        }
    }

    private synchronized void postTick() {
        mHandler.removeCallbacks(mTick);
        if (mRunning) {
            mHandler.postDelayed(mTick, UPDATE_INTERVAL_MS);
        }
    }

    private void onUpdate(float pSecondsElapsed) {
        ArrayList<Runnable> runnables;
        synchronized (mUpdateThreadRunnables) {
            runnables = new ArrayList<Runnable>(mUpdateThreadRunnables);
            mUpdateThreadRunnables.clear();
        }
        for (Runnable runnable : runnables) {
            runnable.run();
        }
        if (mScene != null) {
            mScene.onUpdate(pSecondsElapsed);
        }
        mCamera.onUpdate(pSecondsElapsed);
    }
}
