// Stand-in for AndEngine's HUD: a scene without background, laid over the camera and updated by
// the camera each tick.
package org.andengine.engine.camera.hud;

import org.andengine.entity.scene.Scene;

public class HUD extends Scene {
}
