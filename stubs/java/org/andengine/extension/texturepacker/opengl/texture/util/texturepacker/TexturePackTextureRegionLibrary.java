// Stand-in for AndEngine's TexturePackTextureRegionLibrary: a pack's regions by id; ids and source
// names are unique.
package org.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

import android.util.SparseArray;

import java.util.HashSet;

public class TexturePackTextureRegionLibrary {
    private final SparseArray<TexturePackerTextureRegion> mIDMapping = new SparseArray<TexturePackerTextureRegion>();
    private final HashSet<String> mSources = new HashSet<String>();

    public void put(TexturePackerTextureRegion pRegion) {
        if (mIDMapping.get(pRegion.getID()) != null || !mSources.add(pRegion.getSource())) {
            throw new IllegalArgumentException("Duplicate region id " + pRegion.getID() + " or src "
                    + pRegion.getSource());
        }
        mIDMapping.put(pRegion.getID(), pRegion);
    }

    /** @return the region, or null if the pack has no region with that id. */
    public TexturePackerTextureRegion get(int pID) {
        return mIDMapping.get(pID);
    }

    public SparseArray<TexturePackerTextureRegion> getIDMapping() {
        return mIDMapping;
    }
}
