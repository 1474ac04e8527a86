package com.telsatia.lib.isoengine.transformations;

/**
 * Standard isometric transformation
 */
public class StandardIsometricTransformation implements IAxonometricTransformation {

	/**
	 * x to y ratio, (e.g. a tile 64px wide is 32px high)
	 */
	private static final float X_TO_Y_RATIO = 2f;
	/**
	 * cos(atan(1/2)) is about 0.894, the factor applied to both space axes before the 2:1 squash.
	 */
	private static final float AXIAL_PROJECTION = (float)Math.cos(Math.atan(1/X_TO_Y_RATIO));
	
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
		result[0] = ( pSpaceX - pSpaceY ) * AXIAL_PROJECTION;
		// Example: space (1, 0, 0) gives screen x 0.894 and, before the next two steps, screen y
		// 0.447.
		result[1] = ( ( pSpaceX + pSpaceY ) * AXIAL_PROJECTION ) / X_TO_Y_RATIO;
		// z is subtracted before the sign flip, so a larger space z ends up as a larger screen y.
		// The (1, 0, 0) example ends at screen y -0.447.
		result[1] -= pSpaceZ;
		result[1] = -result[1]; // Get rid of reversed Y axis
		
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
	 * @return space coordinate with z equal to the parameter passed
	 */
	@Override
	public float[] screenToSpace(float pScreenX, float pScreenY, float pSpaceZ) {
		float[] result = new float[3];
		
		/* Calculate space coordinates */
		result[0] = ( pScreenX / X_TO_Y_RATIO - ( pScreenY - pSpaceZ ) ) / AXIAL_PROJECTION;
		result[1] = ( -( pScreenY - pSpaceZ ) - pScreenX / X_TO_Y_RATIO ) / AXIAL_PROJECTION;
		result[2] = pSpaceZ;
		
		return result;
	}
}
