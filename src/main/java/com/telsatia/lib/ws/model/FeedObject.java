package com.telsatia.lib.ws.model;

import org.json.JSONObject;

/**
 * One feed entry as the service sends it.
 */
public class FeedObject {

    private final JSONObject mObj;

    public FeedObject(JSONObject obj) {
        mObj = obj;
    }

    public int getId() {
        return mObj.optInt("feed_id");
    }

    public int getFeedAction() {
        return mObj.optInt("action");
    }

    /** @return the action's parameters, or null */
    public JSONObject getActionParams() {
        return mObj.optJSONObject("action_params");
    }

    /** @return the text, or null when the entry has none */
    public String getMessage() {
        return mObj.optString("message", null);
    }

    public String getPhotoUrl() {
        return mObj.optString("photo_url", null);
    }

    /** @return when the service made the entry, in seconds */
    public long getTimeCreated() {
        return mObj.optLong("time_created");
    }
}
