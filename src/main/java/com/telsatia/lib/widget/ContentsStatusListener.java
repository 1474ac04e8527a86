package com.telsatia.lib.widget;

/**
 * Hears what the web contents report about themselves through YGJsLib.
 */
public interface ContentsStatusListener {
    void onContentStatusChanged(ContentsStatusEvent event);
}
