// Stand-in for AndEngine's PhysicsHandler: moves and turns its entity by velocity and acceleration
// on each update while enabled.
package org.andengine.engine.handler.physics;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.IEntity;

public class PhysicsHandler implements IUpdateHandler {
    private final IEntity mEntity;
    private boolean mEnabled = true;
    protected float mAccelerationX;
    protected float mAccelerationY;
    protected float mVelocityX;
    protected float mVelocityY;
    protected float mAngularVelocity;

    public PhysicsHandler(IEntity pEntity) {
        mEntity = pEntity;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean pEnabled) {
        mEnabled = pEnabled;
    }

    public void setVelocityX(float pVelocityX) {
        mVelocityX = pVelocityX;
    }

    public void setVelocityY(float pVelocityY) {
        mVelocityY = pVelocityY;
    }

    public void setAcceleration(float pAcceleration) {
        mAccelerationX = pAcceleration;
        mAccelerationY = pAcceleration;
    }

    @Override
    public final void onUpdate(float pSecondsElapsed) {
        onUpdate(pSecondsElapsed, mEntity);
    }

    protected void onUpdate(float pSecondsElapsed, IEntity pEntity) {
        if (mEnabled) {
            mVelocityX += mAccelerationX * pSecondsElapsed;
            mVelocityY += mAccelerationY * pSecondsElapsed;
            if (mAngularVelocity != 0) {
                pEntity.setRotation(pEntity.getRotation() + mAngularVelocity * pSecondsElapsed);
            }
            if (mVelocityX != 0 || mVelocityY != 0) {
                pEntity.setPosition(pEntity.getX() + mVelocityX * pSecondsElapsed,
                        pEntity.getY() + mVelocityY * pSecondsElapsed);
            }
        }
    }

    @Override
    public void reset() {
        mAccelerationX = 0;
        mAccelerationY = 0;
        mVelocityX = 0;
        mVelocityY = 0;
        mAngularVelocity = 0;
    }
}
