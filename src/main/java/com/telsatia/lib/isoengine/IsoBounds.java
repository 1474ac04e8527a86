/*
 * Builds a wireframe cuboid as a child entity: eight corner points in iso space are projected with
 * IsoWorld.spaceToScreen and joined by twelve Line children. The registration type decides where
 * the vertical extent sits relative to the entity's own origin. Width, length and height are fixed
 * at construction and reported by the getters in iso units. Colour and alpha changes are passed on
 * to every edge line.
 */
package com.telsatia.lib.isoengine;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Line;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Represents the bounds of an IsoSprite.
 */
public class IsoBounds extends Entity {

	
	// ===========================================================
	// Constants
	// ===========================================================
	
	public static final int CENTER_REGISTERED = 1;
	/**
	 * Registration types set the z range of the corners: CENTER spans -height/2 to +height/2,
	 * BOTTOM spans 0 to +height, TOP spans 0 to -height.
	 */
	public static final int BOTTOM_REGISTERED = 2;
	public static final int TOP_REGISTERED = 3;
	

	// ===========================================================
	// Fields
	// ===========================================================

	private float mWidth = 0;
	/**
	 * Extent along the iso Y axis, in the same units as width and height.
	 */
	private float mLength = 0;
	private float mHeight = 0;
	
	/**
	 * Edge lines: indexes 0-3 join p1-p4, 4-7 join p5-p8, and 8-11 join each p1-p4 corner to the
	 * corner above or below it.
	 */
	private Line[] mBounds = null;
	private int mRegistrationType;
	
	
	// ===========================================================
	// Constructors
	// ===========================================================

	public IsoBounds(float pWidth, float pLength, float pHeight, int pRegistrationType, VertexBufferObjectManager pVertexBufferObjectManager){
		this.mWidth = pWidth;
		this.mLength = pLength;
		this.mHeight = pHeight;
		this.mRegistrationType = pRegistrationType;
		
		this.mBounds = new Line[12];
		
		
		// p1-4 are for the bottom plane
		// the 1-4 numbers are not accurate, just for reference
		float[] p1 = new float[2];
		// With a registration type that matches no case, every corner stays at (0,0), so all
		// twelve lines have zero length.
		float[] p2 = new float[2];
		float[] p3 = new float[2];
		float[] p4 = new float[2];
		float[] p5 = new float[2];
		float[] p6 = new float[2];
		float[] p7 = new float[2];
		float[] p8 = new float[2];
		
		
		// For example, width 2, length 4, height 6 with BOTTOM_REGISTERED puts the corners at x
		// ±1, y ±2, with z 0 for p1-p4 and z 6 for p5-p8.
		switch(this.mRegistrationType) {
		case IsoBounds.CENTER_REGISTERED:
			p1 = IsoWorld.spaceToScreen(-this.mWidth / 2, -this.mLength / 2, -this.mHeight / 2);
			p2 = IsoWorld.spaceToScreen( this.mWidth / 2, -this.mLength / 2, -this.mHeight / 2);
			p3 = IsoWorld.spaceToScreen( this.mWidth / 2,  this.mLength / 2, -this.mHeight / 2);
			p4 = IsoWorld.spaceToScreen(-this.mWidth / 2,  this.mLength / 2, -this.mHeight / 2);
			
			p5 = IsoWorld.spaceToScreen(-this.mWidth / 2, -this.mLength / 2, this.mHeight / 2);
			p6 = IsoWorld.spaceToScreen( this.mWidth / 2, -this.mLength / 2, this.mHeight / 2);
			p7 = IsoWorld.spaceToScreen( this.mWidth / 2,  this.mLength / 2, this.mHeight / 2);
			p8 = IsoWorld.spaceToScreen(-this.mWidth / 2,  this.mLength / 2, this.mHeight / 2);
			break;
		case IsoBounds.BOTTOM_REGISTERED:
			p1 = IsoWorld.spaceToScreen(-this.mWidth / 2, -this.mLength / 2, 0);
			p2 = IsoWorld.spaceToScreen( this.mWidth / 2, -this.mLength / 2, 0);
			p3 = IsoWorld.spaceToScreen( this.mWidth / 2,  this.mLength/2  , 0);
			p4 = IsoWorld.spaceToScreen(-this.mWidth / 2,  this.mLength/2  , 0);
			
			p5 = IsoWorld.spaceToScreen(-this.mWidth / 2, -this.mLength / 2, this.mHeight);
			p6 = IsoWorld.spaceToScreen( this.mWidth / 2, -this.mLength / 2, this.mHeight);
			p7 = IsoWorld.spaceToScreen( this.mWidth / 2,  this.mLength / 2, this.mHeight);
			p8 = IsoWorld.spaceToScreen(-this.mWidth / 2,  this.mLength / 2, this.mHeight);
			break;
		case IsoBounds.TOP_REGISTERED:
			// Here p5-p8 lie below p1-p4, so the lines commented as the top plane are drawn at z
			// -height.
			p1 = IsoWorld.spaceToScreen(-this.mWidth / 2, -this.mLength / 2, 0);
			p2 = IsoWorld.spaceToScreen( this.mWidth / 2, -this.mLength / 2, 0);
			p3 = IsoWorld.spaceToScreen( this.mWidth / 2,  this.mLength / 2, 0);
			p4 = IsoWorld.spaceToScreen(-this.mWidth / 2,  this.mLength / 2, 0);
			
			p5 = IsoWorld.spaceToScreen(-this.mWidth / 2, -this.mLength / 2, -this.mHeight);
			p6 = IsoWorld.spaceToScreen( this.mWidth / 2, -this.mLength / 2, -this.mHeight);
			p7 = IsoWorld.spaceToScreen( this.mWidth / 2,  this.mLength / 2, -this.mHeight);
			p8 = IsoWorld.spaceToScreen(-this.mWidth / 2,  this.mLength / 2, -this.mHeight);
			break;
		}
		
		
		// bottom plane
		this.mBounds[0] = new Line(p1[0], p1[1], p2[0], p2[1], 1f, pVertexBufferObjectManager);
		// Each edge is drawn one pixel wide, with coordinates relative to this entity.
		this.mBounds[1] = new Line(p2[0], p2[1], p3[0], p3[1], 1f, pVertexBufferObjectManager);
		this.mBounds[2] = new Line(p3[0], p3[1], p4[0], p4[1], 1f, pVertexBufferObjectManager);
		this.mBounds[3] = new Line(p4[0], p4[1], p1[0], p1[1], 1f, pVertexBufferObjectManager);
		
		// top plane
		this.mBounds[4] = new Line(p5[0], p5[1], p6[0], p6[1], 1f, pVertexBufferObjectManager);
		this.mBounds[5] = new Line(p6[0], p6[1], p7[0], p7[1], 1f, pVertexBufferObjectManager);
		this.mBounds[6] = new Line(p7[0], p7[1], p8[0], p8[1], 1f, pVertexBufferObjectManager);
		this.mBounds[7] = new Line(p8[0], p8[1], p5[0], p5[1], 1f, pVertexBufferObjectManager);
		
		// vertical parts of cuboid
		this.mBounds[8]  = new Line(p1[0], p1[1], p5[0], p5[1], 1f, pVertexBufferObjectManager);
		this.mBounds[9]  = new Line(p2[0], p2[1], p6[0], p6[1], 1f, pVertexBufferObjectManager);
		this.mBounds[10] = new Line(p3[0], p3[1], p7[0], p7[1], 1f, pVertexBufferObjectManager);
		this.mBounds[11] = new Line(p4[0], p4[1], p8[0], p8[1], 1f, pVertexBufferObjectManager);
		
		
		// Attached lines are drawn with this entity's transform, so moving the bounds entity moves
		// the whole wireframe.
		for(int i = 0; i < this.mBounds.length; i++) {
			attachChild(this.mBounds[i]);
		}
	}
	
	
	// ===========================================================
	// Getters	
	// ===========================================================

	@Override
	public float getWidth() {
		// Returns the iso width rather than a pixel size; IsoSprite.getCenterPt and
		// IsoWorld.hitTest rely on these getters for collision extents.
		return this.mWidth;
	}
	public float getLength() {
		return this.mLength;
	}
	@Override
	public float getHeight() {
		return this.mHeight;
	}
	public int getRegistrationType() {
		return this.mRegistrationType;
	}
	
	
	// ===========================================================
	// Setters
	// ===========================================================

	@Override
	public void setAlpha(float pAlpha) {
		// Reapplies the current RGB with the new alpha so the change reaches the edge lines too.
		super.setAlpha(pAlpha);
		this.setColor(this.mColor.getRed(), this.mColor.getGreen(), this.mColor.getBlue(), pAlpha);
	}
	
	@Override
	public void setColor(float pRed, float pGreen, float pBlue) {
		// Keeps the current alpha and delegates to the four-argument form, which colours the
		// lines.
		super.setColor(pRed, pGreen, pBlue);
		this.setColor(pRed, pGreen, pBlue, this.mColor.getAlpha());
	}

	@Override
	public void setColor(float pRed, float pGreen, float pBlue, float pAlpha) {
		// Every edge line gets the same colour as this entity, so the wireframe stays one uniform
		// colour.
		super.setColor(pRed, pGreen, pBlue, pAlpha);
		for(int i = 0; i < this.mBounds.length; i++) {
			if(this.mBounds[i] != null) {
				this.mBounds[i].setColor(pRed, pGreen, pBlue, pAlpha);
			}
		}
	}

}
