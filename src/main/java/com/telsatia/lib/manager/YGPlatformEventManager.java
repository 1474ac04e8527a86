package com.telsatia.lib.manager;

import java.util.ArrayList;

/**
 * Tells the game what the platform's screens are doing (1/2 feed overlay shown/closed, 3/4
 * leaderboard, 5/6 feedback), so that it can pause and resume around them.
 */
public class YGPlatformEventManager {

    public interface PlatformEventListener {
        void onPlatformEvent(Object source, int eventId, Object data);
    }

    private final ArrayList<PlatformEventListener> mListeners = new ArrayList<PlatformEventListener>();

    public synchronized void addListener(PlatformEventListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeListener(PlatformEventListener listener) {
        mListeners.remove(listener);
    }

    public void raisePlatformEvent(Object source, int eventId, Object data) {
        ArrayList<PlatformEventListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<PlatformEventListener>(mListeners);
        }
        for (PlatformEventListener listener : listeners) {
            listener.onPlatformEvent(source, eventId, data);
        }
    }
}
