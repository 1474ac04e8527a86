/*
 * Wraps one player entry from the service and reads its fields straight from the JSON on each
 * call. Text getters fall back to null for a missing key, while numeric getters use optInt or
 * optLong, which give 0 for a missing or unparsable value, so a 0 id, score or rank can mean the
 * field was not sent.
 */
package com.telsatia.lib.ws.model;

import org.json.JSONObject;

/**
 * One player's entry as the service sends it in leaderboards, friend lists and profiles: the
 * player, and the score of one type with its ranks.
 */
public class LeaderboardScoreObject {

    private final JSONObject mObj;

    public LeaderboardScoreObject(JSONObject obj) {
        mObj = obj;
    }

    /**
     * optInt also accepts a number sent as text, so "42" reads as 42.
     */
    public int getYoinkId() {
        return mObj.optInt("yoink_id");
    }

    public String getNickName() {
        return mObj.optString("nickname", null);
    }

    public String getFirstName() {
        return mObj.optString("first_name", null);
    }

    public String getLastName() {
        return mObj.optString("last_name", null);
    }

    public String getPhotoUrl1() {
        return mObj.optString("photo_url1", null);
    }

    public String getPhotoUrl2() {
        return mObj.optString("photo_url2", null);
    }

    public int getGender() {
        return mObj.optInt("gender");
    }

    public String getDescription() {
        return mObj.optString("description", null);
    }

    public String getFriendType() {
        return mObj.optString("friend_type", null);
    }

    public int getScoreType() {
        return mObj.optInt("score_type");
    }

    public long getScore() {
        return mObj.optLong("score");
    }

    /**
     * A missing rank reads as 0, the same as a missing score above.
     */
    public long getGlobalRank() {
        return mObj.optLong("global_rank");
    }

    public long getFriendRank() {
        return mObj.optLong("friend_rank");
    }

    public long getTimeEarned() {
        return mObj.optLong("time_earned");
    }

    public long getLastPlayedTime() {
        return mObj.optLong("last_played_time");
    }

    /** @return the app the player last played, 0 for none */
    public int getLastPlayedAppId() {
        return mObj.optInt("last_played_app_id");
    }

    public String getLastPlayedAppIconUrl() {
        return mObj.optString("last_played_app_icon_url", null);
    }
}
