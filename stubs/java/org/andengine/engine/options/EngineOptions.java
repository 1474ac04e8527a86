// Stand-in for AndEngine's EngineOptions. The engine here only draws on its camera; fullscreen,
// orientation and resolution policy concern the screen, which a live wallpaper does not choose.
package org.andengine.engine.options;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.resolutionpolicy.IResolutionPolicy;

public class EngineOptions {
    private final Camera mCamera;

    public EngineOptions(boolean pFullscreen, ScreenOrientation pScreenOrientation,
            IResolutionPolicy pResolutionPolicy, Camera pCamera) {
        mCamera = pCamera;
    }

    public Camera getCamera() {
        return mCamera;
    }
}
