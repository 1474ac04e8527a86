package com.telsatia.lib.widget;

/**
 * One status report of the web contents: loaded, finished, game over (data: the result JSON), or
 * a platform screen to show or hide (platform: its number, data: its parameters JSON or null).
 */
public class ContentsStatusEvent {
    public static final int CONTENTS_LOADED = 1;
    public static final int CONTENTS_FINISHED = 2;
    public static final int CONTENTS_GAMEOVER = 3;
    public static final int SHOW_PLATFORM_SCREEN = 4;
    public static final int HIDE_PLATFORM_SCREEN = 5;

    private final int mType;
    private final int mPlatform;
    private final Object mData;

    public ContentsStatusEvent(int type, int platform, Object data) {
        mType = type;
        mPlatform = platform;
        mData = data;
    }

    public int getType() {
        return mType;
    }

    public int getPlatform() {
        return mPlatform;
    }

    public Object getData() {
        return mData;
    }
}
