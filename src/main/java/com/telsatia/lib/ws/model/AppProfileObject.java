/*
 * Wraps one app record sent by the service and reads each field from the JSON on every call;
 * nothing is parsed or checked up front. Each string getter passes null as optString's fallback,
 * so a missing key reads as null instead of throwing.
 */
package com.telsatia.lib.ws.model;

import org.json.JSONObject;

/**
 * An app of the platform as the service sends it.
 */
public class AppProfileObject {

    private final JSONObject mObj;

    public AppProfileObject(JSONObject obj) {
        mObj = obj;
    }

    public String getAppId() {
        return mObj.optString("app_id", null);
    }

    public String getName() {
        return mObj.optString("name", null);
    }

    public String getAppTitle() {
        return mObj.optString("title", null);
    }

    public String getIconUrl() {
        return mObj.optString("icon_url", null);
    }

    public String getTitleScreenshotUrl() {
        return mObj.optString("screenshot_url", null);
    }

    public String getMarketplaceImageUrl() {
        return mObj.optString("marketplace_image_url", null);
    }

    public String getDescriptionTextUrl() {
        return mObj.optString("description_url", null);
    }

    /** @return the app's action, or null when it has none */
    public ActionObject getActionData() {
        // An "action" that is absent or not an object yields null; each call wraps a new
        // ActionObject around the nested object.
        JSONObject action = mObj.optJSONObject("action");
        return action == null ? null : new ActionObject(action);
    }
}
