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
public class YGLogManager implements WSRequest.IWSRequestCallback {

    private static YGLogManager sInstance;

    private YGApplication mApp;
    private JSONArray mLogs;
    private JSONArray mPosting;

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
        mPosting = null;
    }

    public synchronized void addLog(String entry, String detail, long timeMillis) {
        try {
            mLogs.put(new JSONObject().put("entry", entry).put("detail", detail)
                    .put("time", timeMillis));
        } catch (JSONException e) {
        }
    }

    /**
     * Sends the collected entries, unless a post is still running or there are none.
     */
    public synchronized void postLogs() {
        if (mApp == null || mPosting != null || mLogs.length() == 0) {
            return;
        }
        mPosting = mLogs;
        mLogs = new JSONArray();
        mApp.getRequestFactory().createRequestPostLogs(this, mPosting).submit();
    }

    @Override
    public synchronized void receivedResponse(WSRequest request) {
        mPosting = null;
    }

    @Override
    public synchronized void receivedError(WSRequest request) {
        for (int i = 0; i < mLogs.length(); i++) {
            mPosting.put(mLogs.opt(i));
        }
        mLogs = mPosting;
        mPosting = null;
    }
}
