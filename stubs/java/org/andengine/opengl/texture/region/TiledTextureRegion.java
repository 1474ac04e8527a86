// Stand-in for AndEngine's TiledTextureRegion: tiles that all lie on one texture.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public class TiledTextureRegion implements ITiledTextureRegion {
    private final ITexture mTexture;
    private final ITextureRegion[] mTextureRegions;

    public TiledTextureRegion(ITexture pTexture, ITextureRegion... pTextureRegions) {
        for (ITextureRegion region : pTextureRegions) {
            if (region.getTexture() != pTexture) {
                throw new IllegalArgumentException("All regions must belong to the same texture");
            }
        }
        mTexture = pTexture;
        mTextureRegions = pTextureRegions;
    }

    /** A copy with its own tile list, for a sprite of its own. */
    public TiledTextureRegion deepCopy() {
        // Shares the tile regions themselves; AndEngine's deepCopy copies each region as well.
        return new TiledTextureRegion(mTexture, mTextureRegions.clone());
    }

    @Override
    public ITexture getTexture() {
        return mTexture;
    }

    @Override
    public int getTileCount() {
        return mTextureRegions.length;
    }

    @Override
    public ITextureRegion getTextureRegion(int pTileIndex) {
        return mTextureRegions[pTileIndex];
    }

    /**
     * Both sizes come from tile 0 in this stub, while AndEngine's TiledTextureRegion uses its
     * current tile.
     */
    @Override
    public float getWidth() {
        return mTextureRegions[0].getWidth();
    }

    @Override
    public float getHeight() {
        return mTextureRegions[0].getHeight();
    }
}
