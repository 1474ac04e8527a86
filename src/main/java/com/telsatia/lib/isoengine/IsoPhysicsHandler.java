/*
 * Extends the engine's per-frame physics with a vertical axis for IsoSprites. On each update it
 * adds acceleration × elapsed time to the velocity, applies angular velocity to rotation, then
 * moves the sprite's iso X, Y and Z by velocity × elapsed time. It keeps its own enabled flag. The
 * entity must be an IsoSprite, since onUpdate casts it.
 */
package com.telsatia.lib.isoengine;

import org.andengine.engine.handler.physics.PhysicsHandler;
import org.andengine.entity.IEntity;

/**
 * The IsoPhysicsHandler is an extension of the default PhysicsHandler class that supports
 * the altitude property (isoZ) of the IsoSprites.
 */
public class IsoPhysicsHandler extends PhysicsHandler {


	// ===========================================================
	// Fields
	// ===========================================================

	private boolean mEnabled = true;

	/**
	 * Vertical acceleration and velocity, in iso units per second squared and per second, changed
	 * alongside the inherited X and Y values.
	 */
	protected float mAccelerationZ = 0;
	protected float mVelocityZ = 0;


	// ===========================================================
	// Constructors
	// ===========================================================

	public IsoPhysicsHandler(IEntity pEntity) {
		super(pEntity);
	}


	// ===========================================================
	// Getters	
	// ===========================================================

	@Override
	public boolean isEnabled() {
		// Reads this class's own flag, which onUpdate and setEnabled also use.
		return this.mEnabled;
	}

	public float getVelocityZ() {
		return this.mVelocityZ;
	}

	public float getAccelerationZ() {
		return this.mAccelerationZ;
	}	


	// ===========================================================
	// Setters
	// ===========================================================

	@Override
	public void setEnabled(final boolean pEnabled) {
		this.mEnabled = pEnabled;
	}

	public void setVelocityZ(final float pVelocityZ) {
		this.mVelocityZ = pVelocityZ;
	}

	public void setAccelerationZ(final float pAccelerationZ) {
		this.mAccelerationZ = pAccelerationZ;
	}

	/**
	 * Replaces all three acceleration components. accelerate adds to them instead.
	 */
	public void setAcceleration(final float pAccelerationX, final float pAccelerationY, final float pAccelerationZ) {
		this.mAccelerationX = pAccelerationX;
		this.mAccelerationY = pAccelerationY;
		this.mAccelerationZ = pAccelerationZ;
	}
	
	@Override
	public void setAcceleration(final float pAcceleration) {
		this.mAccelerationX = pAcceleration;
		this.mAccelerationY = pAcceleration;
		this.mAccelerationZ = pAcceleration;
	}

	/**
	 * Adds to the current acceleration, so repeated calls build up.
	 */
	public void accelerate(final float pAccelerationX, final float pAccelerationY, final float pAccelerationZ) {
		this.mAccelerationX += pAccelerationX;
		this.mAccelerationY += pAccelerationY;
		this.mAccelerationZ += pAccelerationZ;
	}	


	// ===========================================================
	// Functions
	// ===========================================================

	@Override
	protected void onUpdate(final float pSecondsElapsed, final IEntity pEntity) {
		// While disabled, nothing changes and the velocities stay as they were until enabled
		// again.
		if(this.mEnabled) {
			final float accelerationX = this.mAccelerationX;
			final float accelerationY = this.mAccelerationY;
			final float accelerationZ = this.mAccelerationZ;

			// For example, accelerationZ -10 over 0.1 s lowers velocityZ by 1.
			if((accelerationX != 0) || (accelerationY != 0) || (accelerationZ != 0)) {
				this.mVelocityX += accelerationX * pSecondsElapsed;
				this.mVelocityY += accelerationY * pSecondsElapsed;
				this.mVelocityZ += accelerationZ * pSecondsElapsed;
			}

			final float angularVelocity = this.mAngularVelocity;
			if(angularVelocity != 0) {
				pEntity.setRotation(pEntity.getRotation() + angularVelocity * pSecondsElapsed);
			}

			final float velocityX = this.mVelocityX;
			final float velocityY = this.mVelocityY;
			final float velocityZ = this.mVelocityZ;

			// For example, velocity (2, 0, 0) over 0.5 s adds 1 to isoX. Only the iso position
			// changes here; IsoScene turns it into a screen position on its own update.
			if((velocityX != 0) || (velocityY != 0) || (velocityZ != 0)) {
				((IsoSprite) pEntity).setIsoPosition(((IsoSprite) pEntity).getIsoX() + velocityX * pSecondsElapsed, 
						((IsoSprite) pEntity).getIsoY() + velocityY * pSecondsElapsed,
						((IsoSprite) pEntity).getIsoZ() + velocityZ * pSecondsElapsed);
			}
		}
	}
	

	@Override
	public void reset() {
		// Clears motion on all three axes and rotation, but leaves the enabled flag as it is.
		this.mAccelerationX = 0;
		this.mAccelerationY = 0;
		this.mAccelerationZ = 0;

		this.mVelocityX = 0;
		this.mVelocityY = 0;
		this.mVelocityZ = 0;
		
		this.mAngularVelocity = 0;
	}

}
