package com.telsatia.lib.js;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.widget.YGWebView;
import com.telsatia.lib.ws.model.MethodParamArray;

import org.json.JSONException;

/**
 * The page's "YGJsLib": its status reports reach the hosting screen on the UI thread; the other
 * calls go to the web view's helpers.
 */
public class YGJSLibrary {

    private final YGWebView mWebView;
    private final ContentsStatusListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public YGJSLibrary(YGWebView webView, ContentsStatusListener listener) {
        mWebView = webView;
        mListener = listener;
    }

    private void report(int type, int platform, Object data) {
        final ContentsStatusEvent event = new ContentsStatusEvent(type, platform, data);
        mHandler.post(new Runnable() {
            public void run() {
                mListener.onContentStatusChanged(event);
            }
        });
    }

    @JavascriptInterface
    public void contentsLoaded() {
        report(ContentsStatusEvent.CONTENTS_LOADED, 0, null);
    }

    @JavascriptInterface
    public void contentsFinished() {
        report(ContentsStatusEvent.CONTENTS_FINISHED, 0, null);
    }

    /**
     * @param result the game's result JSON, e.g. {"kills":120}
     */
    @JavascriptInterface
    public void gameover(String result) {
        report(ContentsStatusEvent.CONTENTS_GAMEOVER, 0, result);
    }

    /**
     * @param params the screen's parameters as a JSON object, or null; the screen gets them as a
     * MethodParamArray, or null when they are not a JSON object
     */
    @JavascriptInterface
    public void showPlatformScreen(int platform, String params) {
        MethodParamArray data = null;
        if (params != null) {
            try {
                data = new MethodParamArray(params);
            } catch (JSONException e) {
                data = null;
            }
        }
        report(ContentsStatusEvent.SHOW_PLATFORM_SCREEN, platform, data);
    }

    @JavascriptInterface
    public void hidePlatformScreen(int platform) {
        report(ContentsStatusEvent.HIDE_PLATFORM_SCREEN, platform, null);
    }

    @JavascriptInterface
    public boolean isRegisteredPlayer() {
        return mWebView.isRegisteredPlayer();
    }

    @JavascriptInterface
    public void setAppState(String tag, String value) {
        mWebView.setAppState(tag, value);
    }

    @JavascriptInterface
    public String getAppState(String tag) {
        return mWebView.getAppState(tag);
    }

    @JavascriptInterface
    public void addLog(String entry, String detail) {
        mWebView.addLog(entry, detail);
    }
}
