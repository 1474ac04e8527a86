package com.telsatia.lib.ws.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of apps as the service sends it.
 */
public class AppProfileArray {

    private final JSONArray mArray;

    public AppProfileArray(JSONArray array) {
        mArray = array;
    }

    public int length() {
        return mArray.length();
    }

    /** @return the app, or null where the list holds no object */
    public AppProfileObject get(int index) {
        JSONObject obj = mArray.optJSONObject(index);
        return obj == null ? null : new AppProfileObject(obj);
    }
}
