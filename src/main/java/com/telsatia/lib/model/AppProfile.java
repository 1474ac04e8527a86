/*
 * Holds one app's profile as read from an AppProfileObject in the constructor; each field is
 * final, so the getters return the values that object gave at construction, and a new AppProfile
 * is needed to pick up changed data.
 */
package com.telsatia.lib.model;

import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppProfileObject;

/**
 * An app of the platform, as the cross-sell screens show it.
 */
public class AppProfile {

    private final String mAppId;
    private final String mName;
    private final String mTitle;
    private final String mAppIconUrl;
    private final String mTitleScreenshotUrl;
    private final String mMarketplaceImageUrl;
    private final String mDescriptionTextUrl;
    private final ActionObject mActionObject;

    /**
     * The object must not be null, as its getters are called without a check; whatever they
     * return, null included, is stored as it is.
     */
    public AppProfile(AppProfileObject obj) {
        mAppId = obj.getAppId();
        mName = obj.getName();
        mTitle = obj.getAppTitle();
        mAppIconUrl = obj.getIconUrl();
        mTitleScreenshotUrl = obj.getTitleScreenshotUrl();
        mMarketplaceImageUrl = obj.getMarketplaceImageUrl();
        mDescriptionTextUrl = obj.getDescriptionTextUrl();
        // The action object is held as the same instance the source returned.
        mActionObject = obj.getActionData();
    }

    public String getAppId() {
        return mAppId;
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAppIconUrl() {
        return mAppIconUrl;
    }

    public String getTitleScreenshotUrl() {
        return mTitleScreenshotUrl;
    }

    public String getMarketplaceImageUrl() {
        return mMarketplaceImageUrl;
    }

    public String getDescriptionTextUrl() {
        return mDescriptionTextUrl;
    }

    public ActionObject getActionObject() {
        return mActionObject;
    }
}
