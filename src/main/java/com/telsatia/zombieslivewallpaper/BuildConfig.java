package com.telsatia.zombieslivewallpaper;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
