/*
 * Runs a Facebook sign-in through an external login activity and passes the outcome to the
 * listeners of the one shared instance from getInstance(). login() starts that activity for a
 * result, and the calling activity must pass its onActivityResult arguments to
 * authorizeCallback(), which sorts them into success, cancel or error. Each listener hears exactly
 * one of loginSucceeded or loginFailed per outcome.
 */
package com.telsatia.lib.auth.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.telsatia.lib.js.YGAuthenticationListener;

import java.util.ArrayList;

/**
 * Facebook sign-in through the Facebook app's login activity: login() starts it for a result,
 * authorizeCallback() reads the access token from that result and tells the listeners.
 */
public class FBSession {

    public static final int REQUEST_LOGIN = 0xfb;
    public static final int ERROR_CANCELED = -1;
    public static final int ERROR_LOGIN = 1;

    private static FBSession sInstance;

    /**
     * Guarded by this object's lock; contains() keeps a listener from being added twice, so it is
     * told once per outcome.
     */
    private final ArrayList<YGAuthenticationListener> mListeners = new ArrayList<YGAuthenticationListener>();

    public static synchronized FBSession getInstance() {
        if (sInstance == null) {
            sInstance = new FBSession();
        }
        return sInstance;
    }

    public synchronized void addAuthListener(YGAuthenticationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeAuthListener(YGAuthenticationListener listener) {
        mListeners.remove(listener);
    }

    public void login(Activity activity) {
        Intent intent = new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
        } catch (ActivityNotFoundException e) {
            // With no such activity on the device, listeners hear ERROR_LOGIN at once and no
            // result comes back later.
            notifyListeners(null, ERROR_LOGIN, "Facebook is not installed");
        }
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_LOGIN) {
            return;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        // Success needs both RESULT_OK and a token: RESULT_OK without an "access_token" extra
        // falls to the last branch as ERROR_LOGIN.
        if (resultCode == Activity.RESULT_OK && token != null) {
            notifyListeners(token, 0, null);
        } else if (resultCode == Activity.RESULT_CANCELED && (data == null || !data.hasExtra("error"))) {
            notifyListeners(null, ERROR_CANCELED, "canceled");
        } else {
            notifyListeners(null, ERROR_LOGIN, data == null ? null : data.getStringExtra("error"));
        }
    }

    private void notifyListeners(String token, int errCode, String errMessage) {
        ArrayList<YGAuthenticationListener> listeners;
        synchronized (this) {
            // The copy is taken under the lock and called outside it, so a listener may add or
            // remove listeners from inside its callback.
            listeners = new ArrayList<YGAuthenticationListener>(mListeners);
        }
        for (YGAuthenticationListener listener : listeners) {
            if (token != null) {
                listener.loginSucceeded(token);
            } else {
                listener.loginFailed(errCode, errMessage);
            }
        }
    }
}
