package com.telsatia.lib.model;

import android.content.Context;

import com.telsatia.lib.ws.model.AppProfileArray;
import com.telsatia.lib.ws.model.AppProfileObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One category of a cross-sell app list (such as the live wallpapers of "more_games"), with its
 * apps in the service's order.
 */
public class CrossSellCategory {

    private final String mName;
    private final String mTypeId;
    private final String mCaption;
    private final ArrayList<AppProfile> mAppProfiles = new ArrayList<AppProfile>();

    /**
     * @throws JSONException when the category has no name or no app list
     */
    public CrossSellCategory(Context context, JSONObject json) throws JSONException {
        mName = json.getString("name");
        mTypeId = json.optString("type_id", mName);
        mCaption = json.optString("caption", mName);
        AppProfileArray apps = new AppProfileArray(json.getJSONArray("apps"));
        for (int i = 0; i < apps.length(); i++) {
            AppProfileObject app = apps.get(i);
            if (app != null) {
                mAppProfiles.add(new AppProfile(app));
            }
        }
    }

    public String getName() {
        return mName;
    }

    public String getTypeId() {
        return mTypeId;
    }

    public String getCaption() {
        return mCaption;
    }

    public ArrayList<AppProfile> getAppProfileArray() {
        return mAppProfiles;
    }
}
