/*
 * Holds a player as a JSONObject subclass, so the object itself is the JSON that is sent or
 * stored. One constructor parses text; the other copies a Player's fields and its scores into
 * keys. getScores turns the "scores" array back into Score objects using the same six key names,
 * so the two form a round trip.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A player as JSON: the form the service sends and the device stores.
 */
public class PlayerObject extends JSONObject {

    public PlayerObject(String json) throws JSONException {
        super(json);
    }

    public PlayerObject(Player player) throws JSONException {
        put("yoink_id", player.getYoinkId());
        // putOpt skips null values, so a player without a nickname, name or photo has no such key
        // at all.
        putOpt("nickname", player.getNickname());
        putOpt("first_name", player.getFirstName());
        putOpt("last_name", player.getLastName());
        putOpt("photo_url1", player.getPhotoUrl1());
        putOpt("photo_url2", player.getPhotoUrl2());
        put("gender", player.getGender());
        put("created_time", player.getCreatedTime());
        put("modified_time", player.getModifiedTime());
        put("registered", player.getRegistered());
        // Each score becomes a nested object in the "scores" array, in the order getScores later
        // returns them.
        JSONArray scores = new JSONArray();
        for (Score score : player.getScores()) {
            scores.put(new JSONObject().put("yoink_id", score.getYoinkId())
                    .put("score_type", score.getScoreType()).put("score", score.getScore())
                    .put("created_time", score.getCreatedTime())
                    .put("global_rank", score.getGlobalRank())
                    .put("friend_rank", score.getFriendRank()));
        }
        put("scores", scores);
    }

    public ArrayList<Score> getScores() {
        // A new list is built on every call; with no "scores" array the list is empty, and missing
        // fields of an entry read as 0.
        ArrayList<Score> list = new ArrayList<Score>();
        JSONArray scores = optJSONArray("scores");
        for (int i = 0; scores != null && i < scores.length(); i++) {
            JSONObject obj = scores.optJSONObject(i);
            Score score = new Score();
            score.setYoinkId(obj.optInt("yoink_id"));
            score.setScoreType(obj.optInt("score_type"));
            score.setScore(obj.optLong("score"));
            score.setCreatedTime(obj.optLong("created_time"));
            score.setGlobalRank(obj.optLong("global_rank"));
            score.setFriendRank(obj.optLong("friend_rank"));
            list.add(score);
        }
        return list;
    }
}
