package com.telsatia.lib.isoengine;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * We need to differentiate the two positions, 
 * the isometric position and 
 * the screen position of a sprite.
 */
public class IsoSprite extends AnimatedSprite {
	
	
	// ===========================================================
	// Fields
	// ===========================================================

	private float mIsoX = 0; // positive values to the east
	private float mIsoY = 0; // positive values to the north
	private float mIsoZ = 0; // positive values to the top
	
	private IsoBounds mIsoBounds = null;
	private Rectangle mTouchArea = null;
	
	private float mRegX = 0; // X registration point
	private float mRegY = 0; // Y registration point
	
	// because the screen position of the IsoSprite is an approximated position 
	// we add offsets that allows more precision when using custom registration points
	private float mOffsetX = 0;
	/**
	 * The registration point is counted from the picture's left and top edges. For a 64x32 picture
	 * with reg (32, 32), the offsets are 0 and -16, and setIsoBounds places the box at local (32,
	 * 0).
	 */
	private float mOffsetY = 0;
	
	// keep a hold on the VBOM
	private VertexBufferObjectManager mVertexBufferObjectManager;
	
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	/**
	 * @param pIsoX the X isometric position
	 * @param pIsoY the Y isometric position
	 * @param pIsoZ the Z isometric position
	 * @param pRegX the X registration point
	 * @param pRegY the Y registration point
	 * @param pTiledTextureRegion the texture region for the sprites
	 * @param pVertexBufferObjectManager the VBOM for the IsoBounds rendering
	 */
	public IsoSprite(float pIsoX, float pIsoY, float pIsoZ, float pRegX, float pRegY, ITiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager){
		super(0, 0, pTiledTextureRegion, pVertexBufferObjectManager);
		
		this.mIsoX = pIsoX;
		this.mIsoY = pIsoY;
		this.mIsoZ = pIsoZ;
		this.mRegX = pRegX;
		this.mRegY = pRegY;
		// getWidth/getHeight here are the texture region size set by the super constructor.
		this.mOffsetX = this.mRegX - this.getWidth()/2;
		this.mOffsetY = this.getHeight()/2 - this.mRegY;
		
		this.mVertexBufferObjectManager = pVertexBufferObjectManager;
	}

	/**
	 * Constructor that allows to create an IsoSprite without specifying a registration point, 
	 * so it centers the sprite by default 
	 * 
	 * @param pIsoX the X isometric position
	 * @param pIsoY the Y isometric position
	 * @param pIsoZ the Z isometric position
	 * @param pTiledTextureRegion the texture region for the sprites
	 * @param pVertexBufferObjectManager the VBOM for the IsoBounds rendering
	 */
	public IsoSprite(float pIsoX, float pIsoY, float pIsoZ, ITiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager){
		// Registration and offsets stay 0, so the sprite position itself lands on the projected
		// point. setIsoBounds and setTouchArea then measure from reg (0, 0).
		super(0, 0, pTiledTextureRegion, pVertexBufferObjectManager);
		
		this.mIsoX = pIsoX;
		this.mIsoY = pIsoY;
		this.mIsoZ = pIsoZ;
		
		this.mVertexBufferObjectManager = pVertexBufferObjectManager;
	}

	
	// ===========================================================
	// Getters
	// ===========================================================

	public float getIsoX() {
		return this.mIsoX;
	}
	public float getIsoY() {
		return this.mIsoY;
	}
	public float getIsoZ() {
		return this.mIsoZ;
	}

	public float getRegX() {
		return this.mRegX;
	}
	public float getRegY() {
		return this.mRegY;
	}
	
	public float getOffsetX() {
		return this.mOffsetX;
	}
	public float getOffsetY() {
		return this.mOffsetY;
	}
	
	
	// ===========================================================
	// Setters
	// ===========================================================

	public void setIsoX(float pX) {
		// Only the iso coordinates change here; the screen position follows on the next IsoScene
		// update.
		this.mIsoX = pX;
	}
	public void setIsoY(float pY) {
		this.mIsoY = pY;
	}
	public void setIsoZ(float pZ) {
		this.mIsoZ = pZ;
	}
	
	public void setRegX(float pRegX) {
		this.mRegX = pRegX;
		// This uses the current width, so a later resize needs setRegX/setRegY called again to
		// refresh the offset.
		this.mOffsetX = this.mRegX - this.getWidth()/2;
	}
	public void setRegY(float pRegY) {
		this.mRegY = pRegY;
		this.mOffsetY = this.getHeight()/2 - this.mRegY;
	}

	
	// ===========================================================
	// Functions
	// ===========================================================

	/**
	 * Sets the three coordinates (X, Y and Z) of the isometric position of the IsoSprite.
	 */
	public void setIsoPosition(float pX, float pY, float pZ) {
		this.mIsoX = pX;
		this.mIsoY = pY;
		this.mIsoZ = pZ;
	}

	public boolean hasIsoBounds() {
		return (this.mIsoBounds != null);
	}
	public IsoBounds getIsoBounds() {
		return this.mIsoBounds;
	}
	/**
	 * Each call builds and attaches a new hidden IsoBounds at the current registration point. A
	 * later setRegX/setRegY does not move it.
	 */
	public void setIsoBounds(float pWidth, float pLength, float pHeight, int pRegistrationType) {
		if(this.mIsoBounds != null) { this.detachChild(this.mIsoBounds); }
		this.mIsoBounds = new IsoBounds(pWidth, pLength, pHeight, pRegistrationType, this.mVertexBufferObjectManager);
		this.mIsoBounds.setPosition(this.mRegX, this.getHeight() - this.mRegY);
		this.mIsoBounds.setVisible(false);
		this.attachChild(this.mIsoBounds);
	}

	public void setIsoBoundsVisible(boolean pVisible) {
		if(this.mIsoBounds != null) { this.mIsoBounds.setVisible(pVisible); }
	}
	public void setIsoBoundsColor(float pRed, float pGreen, float pBlue, float pAlpha) {
		if(this.mIsoBounds != null) { this.mIsoBounds.setColor(pRed, pGreen, pBlue, pAlpha); }
	}
	
	public Rectangle getTouchArea() {
		return this.mTouchArea;
	}

	/**
	 * For example, pX 10, pY 5, width 20 and height 10 on a 40-high picture put the rectangle's
	 * center at (20, 30).
	 */
	public void setTouchArea(float pX, float pY, float pWidth, float pHeight) {
		// a hidden Rectangle marks the touch area within the sprite's picture;
		// 'contains' delegates to it once it is set
		if(this.mTouchArea != null) { this.detachChild(this.mTouchArea); }
		this.mTouchArea = new Rectangle(pWidth/2 + pX, this.getHeight() - pY - pHeight/2, pWidth, pHeight, this.mVertexBufferObjectManager);
		this.mTouchArea.setVisible(false);
		this.attachChild(this.mTouchArea);
	}

	public void setTouchAreaVisible(boolean pVisible) {
		if(this.mTouchArea != null) { this.mTouchArea.setVisible(pVisible); }
	}

	public void setTouchAreaColor(float pRed, float pGreen, float pBlue, float pAlpha) {
		if(this.mTouchArea != null) { this.mTouchArea.setColor(pRed, pGreen, pBlue, pAlpha); }
	}
	
	@Override
	public boolean contains(float pX, float pY) {
		// Once a touch area is set, touches outside it but inside the picture are no longer
		// reported.
		return (this.mTouchArea == null) ? super.contains(pX, pY) : this.mTouchArea.contains(pX, pY);
	}

	@Override
	public void reset() {
		super.reset();
		// The debug overlays are hidden again, but the bounds and touch area stay attached.
		this.setIsoBoundsVisible(false);
		this.setTouchAreaVisible(false);
	}
	
	
	/**
	 * Determines if this IsoSprite and another IsoSprite collide.
	 */
	public boolean hitTest(IsoSprite pIsoSprite) {
		return IsoWorld.hitTest(this, pIsoSprite);
	}
	
	/**
	 * Returns the center point of the IsoSprite based on the IsoBounds.
	 * If no IsoBounds are associated to the IsoSprite, then it returns the position of the IsoSprite.
	 * 
	 * @return the three coordinates of the center of the IsoSprite
	 */
	public float[] getCenterPt() {
		// With no bounds or with CENTER_REGISTERED, this is simply the iso position. For a
		// BOTTOM_REGISTERED height of 4 at z = 1, the center is z = 3.
		float[] pt = {this.mIsoX, this.mIsoY, this.mIsoZ};
		if(this.hasIsoBounds()) {
			switch(this.mIsoBounds.getRegistrationType()) {
			case IsoBounds.BOTTOM_REGISTERED:
				pt[2] += this.mIsoBounds.getHeight()/2;
				break;
				
			case IsoBounds.TOP_REGISTERED:
				pt[2] -= this.mIsoBounds.getHeight()/2;
				break;
			}
		}
		
		return pt;
	}
}
