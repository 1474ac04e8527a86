/*
 * Assigns the male zombie sprite frames integer IDs from 0x0 to 0x3d, each one above the last with
 * none skipped, for 62 constants in all. The suffixes in the names run over odd numbers only as
 * far as 0081 and then over every number up to 0102. The IDs cannot be read straight off the
 * suffixes with a single formula.
 */
package com.telsatia.zombieslivewallpaper.spritesheets;

/**
 * Every constant here has the same suffix and value as its counterpart in FemaleZombieSpritesheet,
 * so both sheets share one ID range. Both interfaces must keep the same length and order for that
 * to hold.
 */
public interface MaleZombieSpritesheet {

    // Sprite IDs
    public static final int MALE_ZOMBIE_SPRITES0001_ID = 0x0;
    public static final int MALE_ZOMBIE_SPRITES0003_ID = 0x1;
    public static final int MALE_ZOMBIE_SPRITES0005_ID = 0x2;
    public static final int MALE_ZOMBIE_SPRITES0007_ID = 0x3;
    public static final int MALE_ZOMBIE_SPRITES0009_ID = 0x4;
    public static final int MALE_ZOMBIE_SPRITES0011_ID = 0x5;
    public static final int MALE_ZOMBIE_SPRITES0013_ID = 0x6;
    public static final int MALE_ZOMBIE_SPRITES0015_ID = 0x7;
    public static final int MALE_ZOMBIE_SPRITES0017_ID = 0x8;
    public static final int MALE_ZOMBIE_SPRITES0019_ID = 0x9;
    public static final int MALE_ZOMBIE_SPRITES0021_ID = 0xa;
    public static final int MALE_ZOMBIE_SPRITES0023_ID = 0xb;
    public static final int MALE_ZOMBIE_SPRITES0025_ID = 0xc;
    public static final int MALE_ZOMBIE_SPRITES0027_ID = 0xd;
    public static final int MALE_ZOMBIE_SPRITES0029_ID = 0xe;
    public static final int MALE_ZOMBIE_SPRITES0031_ID = 0xf;
    public static final int MALE_ZOMBIE_SPRITES0033_ID = 0x10;
    public static final int MALE_ZOMBIE_SPRITES0035_ID = 0x11;
    public static final int MALE_ZOMBIE_SPRITES0037_ID = 0x12;
    public static final int MALE_ZOMBIE_SPRITES0039_ID = 0x13;
    public static final int MALE_ZOMBIE_SPRITES0041_ID = 0x14;
    public static final int MALE_ZOMBIE_SPRITES0043_ID = 0x15;
    public static final int MALE_ZOMBIE_SPRITES0045_ID = 0x16;
    public static final int MALE_ZOMBIE_SPRITES0047_ID = 0x17;
    public static final int MALE_ZOMBIE_SPRITES0049_ID = 0x18;
    public static final int MALE_ZOMBIE_SPRITES0051_ID = 0x19;
    public static final int MALE_ZOMBIE_SPRITES0053_ID = 0x1a;
    public static final int MALE_ZOMBIE_SPRITES0055_ID = 0x1b;
    public static final int MALE_ZOMBIE_SPRITES0057_ID = 0x1c;
    public static final int MALE_ZOMBIE_SPRITES0059_ID = 0x1d;
    public static final int MALE_ZOMBIE_SPRITES0061_ID = 0x1e;
    public static final int MALE_ZOMBIE_SPRITES0063_ID = 0x1f;
    public static final int MALE_ZOMBIE_SPRITES0065_ID = 0x20;
    public static final int MALE_ZOMBIE_SPRITES0067_ID = 0x21;
    public static final int MALE_ZOMBIE_SPRITES0069_ID = 0x22;
    public static final int MALE_ZOMBIE_SPRITES0071_ID = 0x23;
    public static final int MALE_ZOMBIE_SPRITES0073_ID = 0x24;
    public static final int MALE_ZOMBIE_SPRITES0075_ID = 0x25;
    public static final int MALE_ZOMBIE_SPRITES0077_ID = 0x26;
    public static final int MALE_ZOMBIE_SPRITES0079_ID = 0x27;
    /**
     * 0081 closes the odd-only stretch at (81 - 1) / 2 = 40, or 0x28. The suffix after it is 0082,
     * not 0083.
     */
    public static final int MALE_ZOMBIE_SPRITES0081_ID = 0x28;
    /**
     * Once the suffixes step by one, ID = suffix - 41. For 0082 that is 41 (0x29), and for 0090 it
     * is 49 (0x31).
     */
    public static final int MALE_ZOMBIE_SPRITES0082_ID = 0x29;
    public static final int MALE_ZOMBIE_SPRITES0083_ID = 0x2a;
    public static final int MALE_ZOMBIE_SPRITES0084_ID = 0x2b;
    public static final int MALE_ZOMBIE_SPRITES0085_ID = 0x2c;
    public static final int MALE_ZOMBIE_SPRITES0086_ID = 0x2d;
    public static final int MALE_ZOMBIE_SPRITES0087_ID = 0x2e;
    public static final int MALE_ZOMBIE_SPRITES0088_ID = 0x2f;
    public static final int MALE_ZOMBIE_SPRITES0089_ID = 0x30;
    public static final int MALE_ZOMBIE_SPRITES0090_ID = 0x31;
    public static final int MALE_ZOMBIE_SPRITES0091_ID = 0x32;
    public static final int MALE_ZOMBIE_SPRITES0092_ID = 0x33;
    public static final int MALE_ZOMBIE_SPRITES0093_ID = 0x34;
    public static final int MALE_ZOMBIE_SPRITES0094_ID = 0x35;
    public static final int MALE_ZOMBIE_SPRITES0095_ID = 0x36;
    public static final int MALE_ZOMBIE_SPRITES0096_ID = 0x37;
    public static final int MALE_ZOMBIE_SPRITES0097_ID = 0x38;
    public static final int MALE_ZOMBIE_SPRITES0098_ID = 0x39;
    public static final int MALE_ZOMBIE_SPRITES0099_ID = 0x3a;
    public static final int MALE_ZOMBIE_SPRITES0100_ID = 0x3b;
    public static final int MALE_ZOMBIE_SPRITES0101_ID = 0x3c;
    /**
     * The final ID is 0x3d, or 61, so indices for this sheet range from 0 to 61 inclusive.
     */
    public static final int MALE_ZOMBIE_SPRITES0102_ID = 0x3d;
}
