// Stand-in for AndEngine's TexturePackerTextureRegion: a texture region with its TexturePacker id
// and source image name.
package org.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;

public class TexturePackerTextureRegion extends TextureRegion {
    private final int mID;
    private final String mSource;

    public TexturePackerTextureRegion(ITexture pTexture, int pX, int pY, int pWidth, int pHeight, int pID,
            String pSource) {
        super(pTexture, pX, pY, pWidth, pHeight);
        mID = pID;
        mSource = pSource;
    }

    public int getID() {
        return mID;
    }

    public String getSource() {
        return mSource;
    }
}
