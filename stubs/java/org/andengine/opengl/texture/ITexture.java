// Stand-in for AndEngine's ITexture: an image that regions are cut from.
package org.andengine.opengl.texture;

public interface ITexture {
    void load();
}
