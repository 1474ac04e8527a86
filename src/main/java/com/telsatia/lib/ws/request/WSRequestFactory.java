package com.telsatia.lib.ws.request;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * Makes the requests of the platform's web service. Each one posts its arguments, the player's
 * token and the app's id as JSON to the service's path of the same name.
 */
public class WSRequestFactory {

    private final YGApplication mApp;

    public WSRequestFactory(YGApplication app) {
        mApp = app;
    }

    /**
     * @return the service's address, http[s]://host:port/prefix/
     */
    public String getServiceUrl() {
        Preferences prefs = mApp.getPreferences();
        return (prefs.isSSL() ? "https" : "http") + "://" + prefs.getServiceHostname() + ":"
                + prefs.getServicePort() + "/" + prefs.getServicePrefix() + "/";
    }

    private WSRequest create(WSRequest.IWSRequestCallback callback, String path, Object... args) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < args.length; i += 2) {
                body.put((String) args[i], args[i + 1]);
            }
            body.put("yoink_token", mApp.getPreferences().getYoinkToken());
            body.put("app_id", mApp.getAppId());
        } catch (JSONException e) {
            return null;
        }
        return new WSRequest(callback, URI.create(getServiceUrl() + path), body);
    }

    public WSRequest createRequestGetImage(WSRequest.IWSRequestCallback callback, String url) {
        return new WSRequest(callback, URI.create(url), null);
    }

    public WSRequest createRequestPostLogs(WSRequest.IWSRequestCallback callback, JSONArray logs) {
        return create(callback, "post_logs", "logs", logs);
    }

    public WSRequest createRequestGetNotifications(WSRequest.IWSRequestCallback callback,
            long since) {
        return create(callback, "get_notifications", "since", since);
    }

    public WSRequest createRequestAuthByFB(WSRequest.IWSRequestCallback callback, String accessToken) {
        return create(callback, "auth_by_fb", "access_token", accessToken);
    }

    public WSRequest createRequestAuthByGmail(WSRequest.IWSRequestCallback callback,
            String accessToken) {
        return create(callback, "auth_by_gmail", "access_token", accessToken);
    }

    public WSRequest createRequestGetAppListsByAppListsName(WSRequest.IWSRequestCallback callback,
            String appListsName) {
        return create(callback, "get_app_lists_by_app_lists_name", "app_lists_name", appListsName);
    }

    // The user profile screen and the app profile screen.

    public WSRequest createRequestGetUserProfile(WSRequest.IWSRequestCallback callback, int userId) {
        return create(callback, "get_user_profile", "yoink_id", userId);
    }

    public WSRequest createRequestGetAppProfile(WSRequest.IWSRequestCallback callback, int appId) {
        return create(callback, "get_app_profile", "profile_app_id", appId);
    }

    /**
     * Saves the player's profile ({"display_name", "profile_pic"}); the app it is saved from goes
     * as the request's app_id, like every request's.
     */
    public WSRequest createRequestSetUserProfile(WSRequest.IWSRequestCallback callback, int appId,
            String profile) {
        try {
            return create(callback, "set_user_profile", "profile", new JSONObject(profile));
        } catch (JSONException e) {
            return null;
        }
    }

    public WSRequest createRequestGetAvailableProfilePic(WSRequest.IWSRequestCallback callback) {
        return create(callback, "get_available_profile_pic");
    }

    // Friends manager: the player's friend lists, and friend requests by yoink ids (JSON arrays)

    private WSRequest createWithArray(WSRequest.IWSRequestCallback callback, String path,
            String key, String jsonArray) {
        try {
            return create(callback, path, key, new JSONArray(jsonArray));
        } catch (JSONException e) {
            return null;
        }
    }

    public WSRequest createRequestGetFriends(WSRequest.IWSRequestCallback callback,
            String listTypes) {
        return createWithArray(callback, "get_friends", "list_types", listTypes);
    }

    public WSRequest createRequestAddFriends(WSRequest.IWSRequestCallback callback,
            String yoinkIds) {
        return createWithArray(callback, "add_friends", "yoink_ids", yoinkIds);
    }

    public WSRequest createRequestApproveFriends(WSRequest.IWSRequestCallback callback,
            String yoinkIds) {
        return createWithArray(callback, "approve_friends", "yoink_ids", yoinkIds);
    }

    public WSRequest createRequestRejectFriends(WSRequest.IWSRequestCallback callback,
            String yoinkIds) {
        return createWithArray(callback, "reject_friends", "yoink_ids", yoinkIds);
    }

    // Invite: invites to the game for platform friends, by yoink ids

    public WSRequest createRequestGetSendInvites(WSRequest.IWSRequestCallback callback,
            Integer[] yoinkIds) {
        return create(callback, "get_send_invites", "yoink_ids", new JSONArray(java.util.Arrays.asList(yoinkIds)));
    }

    // Leaderboard screen

    /** Answers a JSON array: the first place of each score type of the app. */
    public WSRequest createRequestGetGlobalRankTops(WSRequest.IWSRequestCallback callback,
            int appId) {
        return create(callback, "get_global_rank_tops", "app_id", appId);
    }

    /**
     * Answers a JSON array: the rows of a leaderboard ("friends", "global" or "top10") of one
     * score type, best first.
     */
    public WSRequest createRequestGetLeaderboard(WSRequest.IWSRequestCallback callback, int appId,
            String leaderboard, int scoreType) {
        return create(callback, "get_leaderboard", "app_id", appId, "leaderboard", leaderboard,
                "score_type", scoreType);
    }

    // Feed overlay, main menu and game screen

    public WSRequest createRequestGetFeeds(WSRequest.IWSRequestCallback callback, int appId,
            int count) {
        return create(callback, "get_feeds", "app_id", appId, "count", count);
    }

    public WSRequest createRequestGetAppList(WSRequest.IWSRequestCallback callback,
            String listName, int count) {
        return create(callback, "get_app_list", "list_name", listName, "count", count);
    }

    /**
     * @param scores the game's score of each score type
     * @param time when the scores were made, in seconds
     */
    public WSRequest createRequestSubmitScores(WSRequest.IWSRequestCallback callback, int appId,
            java.util.Map<Integer, Long> scores, int time) {
        JSONArray list = new JSONArray();
        try {
            for (java.util.Map.Entry<Integer, Long> score : scores.entrySet()) {
                list.put(new JSONObject().put("score_type", score.getKey())
                        .put("score", score.getValue()));
            }
        } catch (JSONException e) {
            return null;
        }
        return create(callback, "submit_scores", "app_id", appId, "scores", list, "time", time);
    }
}
