/*
 * Names the only sprite ID, 0x0, in the kills icon sheet.
 */
package com.telsatia.zombieslivewallpaper.spritesheets;

public interface KillsIconSpritesheet {

    // Sprite IDs
    public static final int KILLS_ICON_ID = 0x0;
}
