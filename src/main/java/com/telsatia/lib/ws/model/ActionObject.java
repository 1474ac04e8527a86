package com.telsatia.lib.ws.model;

import org.json.JSONObject;

/**
 * What happens when the user picks an app: {"type": "market", "package": ...} opens the app's
 * store page, {"type": "web", "url": ...} opens a web page.
 */
public class ActionObject {

    public static final String TYPE_MARKET = "market";
    public static final String TYPE_WEB = "web";

    private final JSONObject mObj;

    public ActionObject(JSONObject obj) {
        mObj = obj;
    }

    public String getType() {
        return mObj.optString("type");
    }

    public String getPackageName() {
        return mObj.optString("package", null);
    }

    public String getUrl() {
        return mObj.optString("url", null);
    }
}
