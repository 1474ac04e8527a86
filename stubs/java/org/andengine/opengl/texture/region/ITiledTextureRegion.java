// Stand-in for AndEngine's ITiledTextureRegion: a list of tiles of one texture; as an
// ITextureRegion it has the size of tile 0.
package org.andengine.opengl.texture.region;

public interface ITiledTextureRegion extends ITextureRegion {
    int getTileCount();

    ITextureRegion getTextureRegion(int pTileIndex);
}
