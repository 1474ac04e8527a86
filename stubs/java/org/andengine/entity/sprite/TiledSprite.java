// Stand-in for AndEngine's TiledSprite: a sprite showing one tile of a tiled region; its size is
// that of tile 0.
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class TiledSprite extends Sprite {
    private int mCurrentTileIndex;

    public TiledSprite(float pX, float pY, ITiledTextureRegion pTiledTextureRegion,
            VertexBufferObjectManager pVertexBufferObjectManager) {
        super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
    }

    public ITiledTextureRegion getTiledTextureRegion() {
        return (ITiledTextureRegion) mTextureRegion;
    }

    public int getCurrentTileIndex() {
        return mCurrentTileIndex;
    }

    public void setCurrentTileIndex(int pCurrentTileIndex) {
        // Out-of-range indices throw in this stub; AndEngine's TiledSprite stores the index
        // unchecked.
        if (pCurrentTileIndex < 0 || pCurrentTileIndex >= getTiledTextureRegion().getTileCount()) {
            throw new IndexOutOfBoundsException("Tile " + pCurrentTileIndex + " of "
                    + getTiledTextureRegion().getTileCount());
        }
        mCurrentTileIndex = pCurrentTileIndex;
    }
}
