package com.telsatia.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps JSON answers of the service by key (such as the request's address) in the app's
 * preferences, with the time they were stored: past CACHE_LIFE_MILLIS an entry is expired, but
 * still there to fall back on.
 */
public class JSONCacheUtil {

    public static final String PREFS_NAME = "json_cache";
    public static final long CACHE_LIFE_MILLIS = 60 * 60 * 1000L;

    /** A cached answer and whether it is past its life. */
    public static class JSONCacheObject {
        private final Object mData;
        private final long mTime;

        JSONCacheObject(Object data, long time) {
            mData = data;
            mTime = time;
        }

        /** @return the JSONArray or JSONObject stored */
        public Object getData() {
            return mData;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() - mTime > CACHE_LIFE_MILLIS;
        }
    }

    private final SharedPreferences mPrefs;

    public JSONCacheUtil(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Stores the data under the key from now on; null removes the entry. */
    public void cacheJSON(String key, Object data) {
        if (data == null) {
            mPrefs.edit().remove(key).apply();
            return;
        }
        try {
            JSONObject entry = new JSONObject().put("time", System.currentTimeMillis())
                    .put("data", data.toString());
            mPrefs.edit().putString(key, entry.toString()).apply();
        } catch (JSONException e) {
            // Not cached: the next fetch asks the service again.
        }
    }

    /** @return the entry under the key, or null when there is none or it cannot be read */
    public JSONCacheObject fetchJSON(String key) {
        String stored = mPrefs.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject entry = new JSONObject(stored);
            String data = entry.getString("data");
            return new JSONCacheObject(data.startsWith("[") ? new JSONArray(data) : new JSONObject(data),
                    entry.getLong("time"));
        } catch (JSONException e) {
            return null;
        }
    }
}
