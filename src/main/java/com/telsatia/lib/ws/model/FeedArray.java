package com.telsatia.lib.ws.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of feed entries as the service sends it.
 */
public class FeedArray {

    private final JSONArray mArray;

    public FeedArray(JSONArray array) {
        mArray = array;
    }

    public int length() {
        return mArray.length();
    }

    /** @return the entry, or null where the list holds no object */
    public FeedObject get(int index) {
        JSONObject obj = mArray.optJSONObject(index);
        return obj == null ? null : new FeedObject(obj);
    }
}
