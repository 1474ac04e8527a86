package com.telsatia.lib.ws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result the game contents report at game over: a JSON object of scores by score name,
 * e.g. {"kills":120,"time":35}.
 */
public class ContentResultObject {

    private final JSONObject mObj;

    public ContentResultObject(String json) throws JSONException {
        mObj = new JSONObject(json);
    }

    /** @return the score of that name, or 0 when none is reported */
    public long getGameScore(String scoreName) {
        return mObj.optLong(scoreName);
    }
}
