// Stand-in for AndEngine's Entity (GLES2-AnchorCenter), without rendering: position is the
// centre, y points up, a child's local origin is its parent's bottom-left corner. Each update
// runs the update handlers, then the children.
package org.andengine.entity;

import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.input.touch.TouchEvent;
import org.andengine.util.adt.color.Color;

public class Entity implements IEntity {
    protected float mX;
    protected float mY;
    protected float mWidth;
    protected float mHeight;
    protected float mRotation;
    protected boolean mVisible = true;
    protected boolean mIgnoreUpdate;
    protected IEntity mParent;
    protected final List<IEntity> mChildren = new ArrayList<IEntity>();
    protected final Color mColor = new Color(1, 1, 1, 1);
    private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();

    public Entity() {
    }

    public Entity(float pX, float pY) {
        mX = pX;
        mY = pY;
    }

    public Entity(float pX, float pY, float pWidth, float pHeight) {
        this(pX, pY);
        mWidth = pWidth;
        mHeight = pHeight;
    }

    @Override
    public float getX() {
        return mX;
    }

    @Override
    public float getY() {
        return mY;
    }

    public void setX(float pX) {
        mX = pX;
    }

    public void setY(float pY) {
        mY = pY;
    }

    @Override
    public void setPosition(float pX, float pY) {
        mX = pX;
        mY = pY;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setWidth(float pWidth) {
        mWidth = pWidth;
    }

    public void setHeight(float pHeight) {
        mHeight = pHeight;
    }

    @Override
    public float getRotation() {
        return mRotation;
    }

    @Override
    public void setRotation(float pRotation) {
        mRotation = pRotation;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean pVisible) {
        mVisible = pVisible;
    }

    public boolean isIgnoreUpdate() {
        return mIgnoreUpdate;
    }

    public void setIgnoreUpdate(boolean pIgnoreUpdate) {
        mIgnoreUpdate = pIgnoreUpdate;
    }

    public void setColor(float pRed, float pGreen, float pBlue) {
        mColor.set(pRed, pGreen, pBlue, mColor.getAlpha());
    }

    public void setColor(float pRed, float pGreen, float pBlue, float pAlpha) {
        mColor.set(pRed, pGreen, pBlue, pAlpha);
    }

    public void setAlpha(float pAlpha) {
        mColor.set(mColor.getRed(), mColor.getGreen(), mColor.getBlue(), pAlpha);
    }

    @Override
    public boolean hasParent() {
        return mParent != null;
    }

    @Override
    public IEntity getParent() {
        return mParent;
    }

    @Override
    public void setParent(IEntity pParent) {
        mParent = pParent;
    }

    public void attachChild(IEntity pEntity) {
        if (pEntity.hasParent()) {
            throw new IllegalStateException("pEntity already has a parent");
        }
        mChildren.add(pEntity);
        pEntity.setParent(this);
    }

    public boolean detachChild(IEntity pEntity) {
        if (!mChildren.remove(pEntity)) {
            return false;
        }
        pEntity.setParent(null);
        return true;
    }

    public int getChildCount() {
        return mChildren.size();
    }

    public IEntity getChildByIndex(int pIndex) {
        return mChildren.get(pIndex);
    }

    /** Stable insertion sort; it also copes with a comparator that is not transitive. */
    public void sortChildren(IEntityComparator pComparator) {
        for (int i = 1; i < mChildren.size(); i++) {
            for (int j = i; j > 0 && pComparator.compare(mChildren.get(j - 1), mChildren.get(j)) > 0; j--) {
                mChildren.set(j, mChildren.set(j - 1, mChildren.get(j)));
            }
        }
    }

    public void registerUpdateHandler(IUpdateHandler pUpdateHandler) {
        mUpdateHandlers.add(pUpdateHandler);
    }

    @Override
    public float[] convertLocalCoordinatesToSceneCoordinates(float pX, float pY) {
        // The offset centre uses the size fields, not the overridable getters.
        float x = pX + mX - mWidth * 0.5f;
        float y = pY + mY - mHeight * 0.5f;
        // This stub maps by translation alone, with the anchor fixed at the centre, while
        // AndEngine's Entity runs the point through its full local-to-scene transformation, so
        // rotation, scale, skew and anchor all move it there.
        return (mParent == null) ? new float[] {x, y} : mParent.convertLocalCoordinatesToSceneCoordinates(x, y);
    }

    /** Whether the scene point lies on this entity's rectangle. */
    public boolean contains(float pX, float pY) {
        float[] origin = convertLocalCoordinatesToSceneCoordinates(0, 0);
        float x = pX - origin[0];
        float y = pY - origin[1];
        // Rotation is ignored, so a turned entity is tested on its upright rectangle, while
        // AndEngine's rectangular shapes test the point against their transformed corners.
        return x >= 0 && x <= mWidth && y >= 0 && y <= mHeight;
    }

    public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
        return false;
    }

    /** Shows and updates the entity and its children again; keeps position and update handlers. */
    @Override
    public void reset() {
        mVisible = true;
        mIgnoreUpdate = false;
        mRotation = 0;
        mColor.set(1, 1, 1, 1);
        for (int i = 0; i < mChildren.size(); i++) {
            mChildren.get(i).reset();
        }
    }

    @Override
    public final void onUpdate(float pSecondsElapsed) {
        if (!mIgnoreUpdate) {
            onManagedUpdate(pSecondsElapsed);
        }
    }

    protected void onManagedUpdate(float pSecondsElapsed) {
        // AndEngine's Entity also runs its entity modifiers in this step, before the update
        // handlers; this stub has no modifiers.
        for (int i = 0; i < mUpdateHandlers.size(); i++) {
            mUpdateHandlers.get(i).onUpdate(pSecondsElapsed);
        }
        for (int i = 0; i < mChildren.size(); i++) {
            mChildren.get(i).onUpdate(pSecondsElapsed);
        }
    }
}
