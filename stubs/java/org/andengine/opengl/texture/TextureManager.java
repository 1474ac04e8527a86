// Stand-in for AndEngine's TextureManager: keeps the set of loaded textures.
package org.andengine.opengl.texture;

import java.util.HashSet;

public class TextureManager {
    private final HashSet<ITexture> mTexturesLoaded = new HashSet<ITexture>();

    /** @return false if the texture was loaded already. */
    public synchronized boolean loadTexture(ITexture pTexture) {
        return mTexturesLoaded.add(pTexture);
    }

    public synchronized boolean isTextureLoaded(ITexture pTexture) {
        return mTexturesLoaded.contains(pTexture);
    }
}
