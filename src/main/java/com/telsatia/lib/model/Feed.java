package com.telsatia.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the platform's feed: its message and picture, and the action a click on it runs
 * (1 leaderboard, 2 friends manager, 3 app profile) with that action's parameters as JSON.
 */
public class Feed {

    private int mId;
    private int mFeedAction;
    private String mFeedActionParams;
    private String mMessage;
    private String mPhotoUrl;
    private long mCreatedTime;
    private long mModifiedTime;
    private long mFeededTime;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getFeedAction() {
        return mFeedAction;
    }

    public void setFeedAction(int feedAction) {
        mFeedAction = feedAction;
    }

    public String getFeedActionParams() {
        return mFeedActionParams;
    }

    public void setFeedActionParams(String json) {
        mFeedActionParams = json;
    }

    /** @return the action's parameters, or null when there are none or they are not JSON */
    public JSONObject getFeedActionParamsInJSON() {
        if (mFeedActionParams == null) {
            return null;
        }
        try {
            return new JSONObject(mFeedActionParams);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        mPhotoUrl = photoUrl;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
    }

    public long getModifiedTime() {
        return mModifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        mModifiedTime = modifiedTime;
    }

    /** @return when the service made the entry */
    public long getFeededTime() {
        return mFeededTime;
    }

    public void setFeededTime(long feededTime) {
        mFeededTime = feededTime;
    }
}
