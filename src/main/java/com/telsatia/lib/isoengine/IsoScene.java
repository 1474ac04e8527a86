package com.telsatia.lib.isoengine;

import org.andengine.entity.IEntity;
import org.andengine.entity.IEntityComparator;
import org.andengine.entity.scene.Scene;

/**
 * Wrapping the AndEngine Scene class, we add a platform axonometric projection.
 * This class can be used as-is, but contains convenient functions.
 */
public class IsoScene extends Scene {
	
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	// x and y origin of the scene to determine the screen position of a sprite
	private float mOriginX;
	/**
	 * This is the screen point that space (0, 0, 0) projects onto.
	 */
	private float mOriginY;

	
	// ===========================================================
	// Constructors
	// ===========================================================

	public IsoScene(float pOriginX, float pOriginY) {
		super();
		
		this.mOriginX = pOriginX;
		this.mOriginY = pOriginY;
	}
	
	
	// ===========================================================
	// Getters
	// ===========================================================

	public float getOriginX() {
		return this.mOriginX;
	}
	public float getOriginY() {
		return this.mOriginY;
	}
	
		
	// ===========================================================
	// Functions
	// ===========================================================
	
	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		// Calling super first runs update handlers such as IsoPhysicsHandler, so this frame's
		// screen positions use the moved iso coordinates.
		super.onManagedUpdate(pSecondsElapsed);
		
		// iterate over the children and update x/y position if the child is an IsoSprite
		for(int i = 0; i < this.mChildren.size(); i++) {
			if(this.mChildren.get(i) instanceof IsoSprite) {
				final IsoSprite child = (IsoSprite) this.mChildren.get(i);
				
				// update the position based on the isoX, isoY and isoZ values
				final float[] screenPt = IsoWorld.spaceToScreen(child.getIsoX(), child.getIsoY(), child.getIsoZ());
				// The offset is subtracted so the registration point, not the sprite position,
				// lands on the projected point.
				child.setPosition(screenPt[0] + this.mOriginX - child.getOffsetX(), screenPt[1] + this.mOriginY - child.getOffsetY());
			}
		}
		
		// sort the children depending on their y position to display them properly
		this.sortChildren(new IEntityComparator() {
			// this will be called with every pair of children and 
			// expects to return <0 for less than, 0 for equal, or >0 for greater than
			@Override
			public int compare(IEntity lhs, IEntity rhs) {

				float[] lhsScreenPt = new float[2];
				float[] rhsScreenPt = new float[2];
				
				if(lhs instanceof IsoSprite) {
					// in a case of an IsoSprite, we take the center of the ground shadow
					lhsScreenPt = IsoWorld.spaceToScreen(((IsoSprite) lhs).getIsoX(), ((IsoSprite) lhs).getIsoY(), 0);
					lhsScreenPt[1] += mOriginY; // in scene coordinates, like the other entities' y
				} else {
					// in a case of another entity, we just take the position of the object as it is
					lhsScreenPt[0] = lhs.getX();
					lhsScreenPt[1] = lhs.getY();
				}
				if(rhs instanceof IsoSprite) {
					// in a case of an IsoSprite, we take the center of the ground shadow
					rhsScreenPt = IsoWorld.spaceToScreen(((IsoSprite) rhs).getIsoX(), ((IsoSprite) rhs).getIsoY(), 0);
					rhsScreenPt[1] += mOriginY; // in scene coordinates, like the other entities' y
				} else {
					// in a case of another entity, we just take the position of the object as it is
					rhsScreenPt[0] = rhs.getX();
					rhsScreenPt[1] = rhs.getY();
				}
				
				// order by the screen y position of both entities
				return Math.round(rhsScreenPt[1] - lhsScreenPt[1]);
		    }
		});
	}
}
