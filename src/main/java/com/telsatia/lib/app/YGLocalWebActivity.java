package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.telsatia.lib.R;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.widget.YGWebView;

import java.io.IOException;

/**
 * Shows named web contents in a YGWebView and turns the contents' status reports into hooks.
 * Bundled contents come from the APK's assets/bundled_assets/, served on the loopback address by
 * the screen's own HTTP service. A screen inits once: in its onCreate if it calls init() itself,
 * else when it first starts.
 */
public class YGLocalWebActivity extends Activity implements ContentsStatusListener {

    public static final String BUNDLED_ASSETS = "bundled_assets";
    /** The loading dialog, shown with mLoadingScreenBG unless the splash is used. */
    protected static final int DLG_LOADING = 0x01;

    protected YGWebView mWebView = null;
    protected String mContentsName = null;
    protected boolean mUseLoadingSplash = false;
    /** The layout of the loading dialog; it holds a TextView tv_message. */
    protected int mLoadingScreenBG = R.layout.web_loading_screen;

    private View mLoadingSplash = null;
    private LocalHttpService mHttpService = null;
    private boolean mInited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mInited) {
            mInited = true;
            init();
        }
    }

    @Override
    protected void onDestroy() {
        if (mHttpService != null) {
            mHttpService.stop();
        }
        super.onDestroy();
    }

    protected void init() {
        mInited = true;
        setContentView(R.layout.web_screen);
        mWebView = (YGWebView) findViewById(R.id.wv_contents);
        mLoadingSplash = findViewById(R.id.grp_loading_splash);
        try {
            mHttpService = new LocalHttpService(getAssets(), BUNDLED_ASSETS);
        } catch (IOException e) {
            mHttpService = null;
        }
    }

    public int getHttpServicePort() {
        return mHttpService == null ? 0 : mHttpService.getPort();
    }

    /**
     * @return the address of the named contents' start page: on the local service when they are
     *         bundled, else a path relative to the app's data directory
     */
    protected String getContentPath(String contentsName) {
        String page = contentsName + "/index.html";
        try {
            getAssets().open(BUNDLED_ASSETS + "/" + page).close();
        } catch (IOException notBundled) {
            return page;
        }
        return "http://127.0.0.1:" + getHttpServicePort() + "/" + page;
    }

    protected void loadContents(String contentsName) {
        mContentsName = contentsName;
        if (mUseLoadingSplash) {
            mLoadingSplash.setVisibility(View.VISIBLE);
        } else {
            showDialog(DLG_LOADING);
        }
        mWebView.loadUrl(getContentPath(contentsName));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DLG_LOADING) {
            return null;
        }
        Dialog dialog = new Dialog(this, R.style.PopupDialog);
        dialog.setContentView(mLoadingScreenBG);
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClickBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onClickBack() {
        finish();
    }

    public void onContentStatusChanged(ContentsStatusEvent event) {
        switch (event.getType()) {
        case ContentsStatusEvent.CONTENTS_LOADED:
            onContentsLoaded(event);
            break;
        case ContentsStatusEvent.CONTENTS_FINISHED:
            onContentsFinished(event);
            break;
        case ContentsStatusEvent.CONTENTS_GAMEOVER:
            onGameover(event);
            break;
        case ContentsStatusEvent.SHOW_PLATFORM_SCREEN:
        case ContentsStatusEvent.HIDE_PLATFORM_SCREEN:
            onShowPlatformScreen(event.getPlatform(),
                    event.getType() == ContentsStatusEvent.SHOW_PLATFORM_SCREEN, event.getData());
            break;
        default:
            break;
        }
    }

    /** Hides the loading splash or dialog. */
    protected void onContentsLoaded(ContentsStatusEvent event) {
        if (mUseLoadingSplash) {
            mLoadingSplash.setVisibility(View.GONE);
        } else {
            removeDialog(DLG_LOADING);
        }
    }

    /** Closes the screen. */
    protected void onContentsFinished(ContentsStatusEvent event) {
        finish();
    }

    /** A screen that keeps no scores ends with the game. */
    protected void onGameover(ContentsStatusEvent event) {
        onContentsFinished(event);
    }

    /**
     * Platform screens: 1 feed overlay, 2 leaderboard, 3 user flow, 4 feedback. This screen opens
     * the feedback screen only; the game screen handles them all.
     */
    protected void onShowPlatformScreen(int platform, boolean showing, Object param) {
        if (platform == 4 && showing) {
            startActivity(new Intent(this, YGFeedbackScreenActivity.class));
        }
    }
}
