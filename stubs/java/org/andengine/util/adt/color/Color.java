// Stand-in for AndEngine's Color (org.andengine.util.adt.color): an RGBA value, components 0..1.
package org.andengine.util.adt.color;

public class Color {
    private float mRed;
    private float mGreen;
    private float mBlue;
    private float mAlpha;

    public Color(float pRed, float pGreen, float pBlue, float pAlpha) {
        set(pRed, pGreen, pBlue, pAlpha);
    }

    public final void set(float pRed, float pGreen, float pBlue, float pAlpha) {
        mRed = pRed;
        mGreen = pGreen;
        mBlue = pBlue;
        mAlpha = pAlpha;
    }

    public float getRed() {
        return mRed;
    }

    public float getGreen() {
        return mGreen;
    }

    public float getBlue() {
        return mBlue;
    }

    public float getAlpha() {
        return mAlpha;
    }
}
