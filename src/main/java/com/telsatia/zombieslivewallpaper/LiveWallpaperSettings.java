package com.telsatia.zombieslivewallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, which the wallpaper picker opens: its settings are kept in the
 * preferences the wallpaper reads.
 */
public class LiveWallpaperSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(LiveWallpaperService.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.wallpaper_settings);
    }
}
