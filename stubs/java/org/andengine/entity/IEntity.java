// Stand-in for AndEngine's IEntity (GLES2-AnchorCenter): a node of the scene tree.
package org.andengine.entity;

import org.andengine.engine.handler.IUpdateHandler;

public interface IEntity extends IUpdateHandler {
    float getX();

    float getY();

    void setPosition(float pX, float pY);

    float getRotation();

    void setRotation(float pRotation);

    boolean hasParent();

    IEntity getParent();

    void setParent(IEntity pParent);

    /** Maps a point of this entity's local space (origin at its bottom-left, y up) to scene space. */
    float[] convertLocalCoordinatesToSceneCoordinates(float pX, float pY);
}
