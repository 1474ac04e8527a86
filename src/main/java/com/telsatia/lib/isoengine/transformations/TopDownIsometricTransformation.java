package com.telsatia.lib.isoengine.transformations;

/**
 * Top-down isometric (axonometric) transformation
 */
public class TopDownIsometricTransformation implements IAxonometricTransformation {

	/**
	 * Screen y moves twice as far as space y. Screen x equals space x.
	 */
	private static final float Y_SCALE = 2f;
	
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
	@Override
	public float[] spaceToScreen(float pSpaceX, float pSpaceY, float pSpaceZ) {
		float[] result = new float[2];

		/* Calculate screen coordinates */
		result[0] = pSpaceX;
		// Example: space (3, 1, 0.5) gives screen (3, 2.5).
		result[1] = Y_SCALE * pSpaceY + pSpaceZ;

		
		return result;
	}
	
	/**
	 * Converts from screen coordinates to iso coordinates
	 * @param pScreenX
	 *            screen x coordinate
	 * @param pScreenY
	 *            screen y coordinate
	 * @return space coordinate with z zero
	 */
	@Override
	public float[] screenToSpace(float pScreenX , float pScreenY) {
		return screenToSpace(pScreenX, pScreenY, 0f);
	}

	/**
	 * Converts from screen coordinates to iso coordinates
	 * @param pScreenX
	 *            screen x coordinate
	 * @param pScreenY
	 *            screen y coordinate
	 * @return space coordinate with z equal to the parameter pSpaceZ
	 */
	@Override
	public float[] screenToSpace(float pScreenX, float pScreenY, float pSpaceZ) {
		float[] result = new float[3];
		
		/* Calculate space coordinates */
		
		result[0] = pScreenX;
		// Exact inverse of spaceToScreen for the given z. Screen y 2.5 with z 0.5 gives (2.5 -
		// 0.5) / 2 = 1.
		result[1] = (pScreenY - pSpaceZ) / Y_SCALE;
		result[2] = pSpaceZ;
		
		return result;
		
	}
}
