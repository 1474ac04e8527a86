/*
 * Maps eleven digit sprite names to indices 0x0 through 0xa, and each constant equals its name
 * suffix minus one.
 */
package com.telsatia.zombieslivewallpaper.spritesheets;

public interface DigitsSpritesheet {

    // Sprite IDs
    public static final int DIGITS0001_ID = 0x0;
    public static final int DIGITS0002_ID = 0x1;
    public static final int DIGITS0003_ID = 0x2;
    public static final int DIGITS0004_ID = 0x3;
    public static final int DIGITS0005_ID = 0x4;
    public static final int DIGITS0006_ID = 0x5;
    public static final int DIGITS0007_ID = 0x6;
    public static final int DIGITS0008_ID = 0x7;
    public static final int DIGITS0009_ID = 0x8;
    public static final int DIGITS0010_ID = 0x9;
    /**
     * The last index, 0xa, is ten, so valid IDs for this sheet run from 0 to 10.
     */
    public static final int DIGITS0011_ID = 0xa;
}
