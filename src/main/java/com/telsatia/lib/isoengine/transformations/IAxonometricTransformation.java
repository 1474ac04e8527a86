package com.telsatia.lib.isoengine.transformations;

/**
 * Interface for axonometric projection transformation strategy
 * 
 * 
 */
public interface IAxonometricTransformation{

	/**
	 * Converts from space coordinates to screen coordinates
	 * 
	 * @param pSpaceX
	 *            space x coordinate
	 * @param pSpaceY
	 *            space y coordinate
	 * @param pSpaceZ
	 *            space z coordinate
	 * @return screen coordinate (screen z always zero)
	 */
	float[] spaceToScreen(float pSpaceX, float pSpaceY, float pSpaceZ);

	/**
	 * Converts from screen coordinates to space coordinates
	 * 
	 * @param pScreenX
	 *            screen x coordinate
	 * @param pScreenY
	 *            screen y coordinate
	 * @return space coordinate with z zero
	 */
	float[] screenToSpace(float pScreenX, float pScreenY);
	
	/**
	 * Converts from screen coordinates to iso coordinates
	 * @param pScreenX
	 *            screen x coordinate
	 * @param pScreenY
	 *            screen y coordinate
	 * @param pSpaceZ
	 * 			  value of the space z at which we want to place the object we'll touch           
	 * @return space coordinate with z equal to the parameter passed
	 */
	float[] screenToSpace(float pScreenX, float pScreenY, float pSpaceZ);
}
