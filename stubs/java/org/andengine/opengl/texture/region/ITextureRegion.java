// Stand-in for AndEngine's ITextureRegion: a rectangle of a texture; its size is the sprite size.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public interface ITextureRegion {
    ITexture getTexture();

    float getWidth();

    float getHeight();
}
