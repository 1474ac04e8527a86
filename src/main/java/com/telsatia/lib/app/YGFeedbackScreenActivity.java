/*
 * Displays the "nuf_registered" contents in the local web activity after checking that they can be
 * loaded. onCreate calls init, which turns on the loading splash and resolves the content path. A
 * remote path is loaded at once, and a local path is loaded only if its file exists under the
 * app's data directory. Otherwise an alert is shown whose OK button closes the activity. onStart
 * raises platform event 5 and logs a start entry, and a pause that ends the activity raises event
 * 6, logs an end entry and posts the logs.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.widget.ContentsStatusEvent;

import java.io.File;

public class YGFeedbackScreenActivity extends YGLocalWebActivity {
    /****************************
     * Constants
     ***************************/
    static public final String CONTENTS_NAME = "nuf_registered";

    /****************************
     * Variables
     ***************************/
    protected String LOG_TAG_PREFIX = "feedback";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The application is cast to YGApplication, so this activity only runs inside that
        // application class; a null event manager just skips the event, while logging still
        // happens.
        YGApplication application = (YGApplication) getApplication();
        YGPlatformEventManager eventManager = application.getPFEventManager();
        if (eventManager != null) {
            eventManager.raisePlatformEvent(this, 5, null);
        }

        // add logging
        YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", mContentsName, System.currentTimeMillis());
    }

    @Override
    protected void onPause() {
        // Only a pause that ends the activity counts as leaving the screen, so a pause caused by
        // another window does not log an end entry or raise event 6.
        if (isFinishing()) {
            YGApplication application = (YGApplication) getApplication();
            YGPlatformEventManager eventManager = application.getPFEventManager();
            if (eventManager != null) {
                eventManager.raisePlatformEvent(this, 6, null);
            }

            // add logging
            YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", mContentsName, System.currentTimeMillis());
            // Posting comes after the end entry is added, so that entry is in the batch being
            // sent.
            YGLogManager.getInstance().postLogs();
        }
        super.onPause();
    }

    @Override
    protected void init() {
        super.init();

        // indicate to use infinite splash animation from external package
        mUseLoadingSplash = true;

        // check exist registered name contents
        String contentsName = CONTENTS_NAME;
        String url = getContentPath(contentsName);
        // A path containing a scheme separator such as "://" counts as remote; any other path is
        // taken as relative to the app's data directory.
        if (url.contains("://")) {
            // in case of remote contents
            // we can't garantee the network is connected in this time
            // we just try to load it
            loadContents(contentsName);
        } else {
            // search the local resource
            String path = getApplicationInfo().dataDir + "/" + url;
            File file = new File(path);
            if (file.exists()) {
                loadContents(contentsName);
            } else {
                showAlertNotAvailableNow();
            }
        }
    }

    @Override
    protected void onContentsFinished(ContentsStatusEvent event) {
        // The screen has nothing else to show, so the activity closes as soon as its contents
        // report they are done.
        finish();
    }

    @Override
    public void onContentStatusChanged(ContentsStatusEvent event) {
        super.onContentStatusChanged(event);

        int contentsStatus = event.getType();

        Message msg = new Message();
        msg.what = contentsStatus;

    }

    /**********************
     * show alert dialog of contents unavailable message.
     **********************/
    private void showAlertNotAvailableNow() {
        // The OK button finishes the activity, so the user never stays on a screen whose contents
        // could not be found.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(getText(R.string.nuf_not_available_title));
        dialog.setMessage(getText(R.string.nuf_not_available_text));

        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        dialog.create();
        dialog.show();
    }
}
