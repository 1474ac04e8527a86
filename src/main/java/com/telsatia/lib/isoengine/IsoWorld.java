package com.telsatia.lib.isoengine;

import com.telsatia.lib.isoengine.transformations.IAxonometricTransformation;
import com.telsatia.lib.isoengine.transformations.StandardIsometricTransformation;
import com.telsatia.lib.isoengine.transformations.TopDownIsometricTransformation;

/**
 * The IsoWorld class is used as a helper class.
 */
public class IsoWorld {
	
	
	// ===========================================================
	// Constants
	// ===========================================================

	public static final int STANDARD_PROJECTION = 1;
	public static final int TOPDOWN_PROJECTION = 2;
	
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	private static int mProjection = STANDARD_PROJECTION;
	/**
	 * This is static and shared by every scene and sprite. IsoBounds lines are projected once at
	 * construction, so they keep the old projection if it changes later.
	 */
	private static IAxonometricTransformation mTransformation = new StandardIsometricTransformation();
	
	
	// ===========================================================
	// Setters
	// ===========================================================

	/**
	 * Sets the game projection that will be used when converting space to screen coordinates,
	 * and opposite.
	 * 
	 * @param pProjection
	 */
	public static void setProjection(int pProjection) {
		// An unknown value is still stored, but it leaves the current transformation in place.
		mProjection = pProjection;
		switch(mProjection) {
		case STANDARD_PROJECTION:
			mTransformation = new StandardIsometricTransformation();
			break;
		case TOPDOWN_PROJECTION:
			mTransformation = new TopDownIsometricTransformation();
			break;
		}
	}
	

	// ===========================================================
	// Functions
	// ===========================================================
	
	/**
	 * Returns the game projection (STANDARD_PROJECTION or TOPDOWN_PROJECTION).
	 */
	public static int getProjection() {
		return mProjection;
	}
	
	/**
	 * Performs a transformation from space coordinates (x, y, z) to screen coordinates (x, y).
	 * 
	 * @param pSpaceX
	 * @param pSpaceY
	 * @param pSpaceZ
	 */
	public static float[] spaceToScreen(float pSpaceX, float pSpaceY, float pSpaceZ) {
		return mTransformation.spaceToScreen(pSpaceX, pSpaceY, pSpaceZ);
	}
	
	/**
	 * Performs a transformation from screen coordinates (x, y) to space coordinates (x, y).
	 * The result is an approximation, and does not take into account the height (isoZ) of the IsoSprite.
	 * It is useful to find the position of a sprite, after performing a touch (screen), in order to move
	 * the sprite.
	 * 
	 * @param pScreenX
	 * @param pScreenY
	 */
	public static float[] screenToSpace(float pScreenX, float pScreenY) {
		return mTransformation.screenToSpace(pScreenX, pScreenY);
	}	
	
	/**
	 * Performs a transformation from screen coordinates (x, y) to space coordinates (x, y).
	 * The result is an approximation, but this time, the z coordinate is given as a parameter,
	 * which narrows the error.
	 * 
	 * @param pScreenX
	 * @param pScreenY
	 * @param pSpaceZ
	 */
	public static float[] screenToSpace(float pScreenX, float pScreenY, float pSpaceZ) {
		return mTransformation.screenToSpace(pScreenX, pScreenY, pSpaceZ);
	}
	
	/**
	 * Determines whether two IsoSprites collide in the game world.
	 * 
	 * @param pIsoSprite1
	 * @param pIsoSprite2
	 */
	public static boolean hitTest(IsoSprite pIsoSprite1, IsoSprite pIsoSprite2) {

		// This is an axis-aligned box overlap on each axis, and touching counts. For example,
		// widths 2 and 4 overlap on x when the centers are up to 1 + 2 = 3 apart.
		boolean collide = true;
		
		// A sprite without IsoBounds never collides with anything, including itself.
		if(pIsoSprite1.hasIsoBounds() && pIsoSprite2.hasIsoBounds()) {
			// comparing centers of both objects
			collide = collide && (Math.abs(pIsoSprite1.getCenterPt()[0] - pIsoSprite2.getCenterPt()[0]) <= 
								pIsoSprite1.getIsoBounds().getWidth()/2 + pIsoSprite2.getIsoBounds().getWidth()/2); 
			collide = collide && (Math.abs(pIsoSprite1.getCenterPt()[1] - pIsoSprite2.getCenterPt()[1]) <= 
								pIsoSprite1.getIsoBounds().getLength()/2 + pIsoSprite2.getIsoBounds().getLength()/2); 
			collide = collide && (Math.abs(pIsoSprite1.getCenterPt()[2] - pIsoSprite2.getCenterPt()[2]) <= 
								pIsoSprite1.getIsoBounds().getHeight()/2 + pIsoSprite2.getIsoBounds().getHeight()/2);
		} else {
			// if no IsoBounds are defined, then no collision
			collide = false;
		}
		
		return collide;
	}
}
