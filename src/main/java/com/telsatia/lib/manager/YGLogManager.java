package com.telsatia.lib.manager;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.request.WSRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the app's usage log entries and sends them to the service. Entries that could not be
 * sent are kept for the next post.
 */
public class YGLogManager {

    private static YGLogManager sInstance;

    private YGApplication mApp;
    private JSONArray mLogs;

    public static synchronized YGLogManager getInstance() {
        if (sInstance == null) {
            sInstance = new YGLogManager();
        }
        return sInstance;
    }

    /**
     * Starts the log of the app's process, with no entries yet.
     */
    public synchronized void init(YGApplication app) {
        mApp = app;
        mLogs = new JSONArray();
    }

    public synchronized void addLog(String entry, String detail, long timeMillis) {
        try {
            mLogs.put(new JSONObject().put("entry", entry).put("detail", detail)
                    .put("time", timeMillis));
        } catch (JSONException e) {
        }
    }

    /**
     * Sends the collected entries, if there are any. Entries the service did not take are kept
     * for the next post, ahead of those added since.
     */
    public synchronized void postLogs() {
        if (mApp == null || mLogs.length() == 0) {
            return;
        }
        final JSONArray posting = mLogs;
        mLogs = new JSONArray();
        mApp.getRequestFactory().createRequestPostLogs(new WSRequest.IWSRequestCallback() {
            @Override
            public void receivedResponse(WSRequest request) {
                // The service has them: nothing to keep.
            }

            @Override
            public void receivedError(WSRequest request) {
                keep(posting);
            }
        }, posting).submit();
    }

    private synchronized void keep(JSONArray logs) {
        for (int i = 0; i < mLogs.length(); i++) {
            logs.put(mLogs.opt(i));
        }
        mLogs = logs;
    }
}
