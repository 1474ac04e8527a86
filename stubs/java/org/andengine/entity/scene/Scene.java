// Stand-in for AndEngine's Scene: the root entity the engine updates; its size is 0 x 0, so its
// position is a plain translation. Each update runs the background, then the Entity update.
package org.andengine.entity.scene;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.background.IBackground;

public class Scene extends Entity {
    private IBackground mBackground;

    public Scene() {
    }

    public void setBackground(IBackground pBackground) {
        mBackground = pBackground;
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        if (mBackground != null) {
            mBackground.onUpdate(pSecondsElapsed);
        }
        super.onManagedUpdate(pSecondsElapsed);
    }
}
