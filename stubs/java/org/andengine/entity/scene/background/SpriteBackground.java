// Stand-in for AndEngine's SpriteBackground: a sprite shown behind the scene in camera-scene space
// (0..camera width, 0..camera height). The sprite is not a child of the scene.
package org.andengine.entity.scene.background;

import org.andengine.entity.sprite.Sprite;

public class SpriteBackground implements IBackground {
    private final Sprite mSprite;

    public SpriteBackground(Sprite pSprite) {
        mSprite = pSprite;
    }

    @Override
    public void onUpdate(float pSecondsElapsed) {
        mSprite.onUpdate(pSecondsElapsed);
    }
}
