package com.telsatia.lib.ws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The named parameters the web contents pass with a call, sent as one JSON object.
 */
public class MethodParamArray {

    private final JSONObject mObj;

    public MethodParamArray(String json) throws JSONException {
        mObj = new JSONObject(json);
    }

    /** @return the parameter as text, or null when it is not given */
    public String get(String key) {
        return mObj.isNull(key) ? null : mObj.optString(key);
    }
}
