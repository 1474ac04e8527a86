// Stand-in for AndEngine's bitmap texture: an image asset that is "loaded" by registering it with
// its TextureManager (there is no GPU here).
package org.andengine.opengl.texture;

public class Texture implements ITexture {
    private final TextureManager mTextureManager;
    private final String mAssetPath;

    public Texture(TextureManager pTextureManager, String pAssetPath) {
        mTextureManager = pTextureManager;
        mAssetPath = pAssetPath;
    }

    public String getAssetPath() {
        return mAssetPath;
    }

    @Override
    public void load() {
        mTextureManager.loadTexture(this);
    }
}
