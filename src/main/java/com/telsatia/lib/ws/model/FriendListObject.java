package com.telsatia.lib.ws.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service's answer to get_friends: one list per asked list type, keyed by that type.
 */
public class FriendListObject {

    private final JSONObject mObj;

    public FriendListObject(JSONObject obj) {
        mObj = obj;
    }

    /** @return the list of that type, or null when the answer has none */
    private LeaderboardScoreArray getArray(String type) {
        JSONArray array = mObj.optJSONArray(type);
        return array == null ? null : new LeaderboardScoreArray(array);
    }

    public LeaderboardScoreArray getFriendArray() {
        return getArray("friend");
    }

    public LeaderboardScoreArray getSuggestedArray() {
        return getArray("suggested");
    }

    public LeaderboardScoreArray getPendingInArray() {
        return getArray("pending_request");
    }

    public LeaderboardScoreArray getPendingOutArray() {
        return getArray("outgoing_request");
    }
}
