/*
 * Names the single sprite ID, 0x0, of the background sheet.
 */
package com.telsatia.zombieslivewallpaper.spritesheets;

public interface BackgroundSpritesheet {

    // Sprite IDs
    public static final int BACKGROUND_ID = 0x0;
}
