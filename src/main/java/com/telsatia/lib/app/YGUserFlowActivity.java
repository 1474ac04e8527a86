package com.telsatia.lib.app;

import android.content.Intent;
import android.net.Uri;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.YGNicknameDialog;
import com.telsatia.lib.ws.model.PlayerObject;
import com.telsatia.lib.ws.request.WSRequest;

import org.json.JSONException;

/**
 * Base of the sign-up flows: takes the user the service returned as the registered player and
 * returns "UserRegistered" and "YoinkToken" to the caller (request 102), after asking a player
 * with no nickname for one.
 */
public class YGUserFlowActivity extends YGLocalWebActivity implements WSRequest.IWSRequestCallback {

    public static final String USER_REGISTERED = "UserRegistered";
    public static final String YOINK_TOKEN = "YoinkToken";
    private static final String LOG_PREFIX = "nuf.request";

    protected int mID_LAYOUT_NICKNAME_PROMPT = 0;
    protected YGNicknameDialog mdlgNickname = null;

    /** Picks the layouts of the flow's screens; a game overrides it to use its own. */
    protected void setLayoutResourceIds() {
        mID_LAYOUT_NICKNAME_PROMPT = R.layout.nickname_prompt;
        mLoadingScreenBG = R.layout.web_loading_screen;
    }

    /**
     * @param userInfo the service's "yuser": the player with its "yoink_token"
     */
    protected void parseUserInfo(String userInfo) {
        final Preferences prefs = ((YGApplication) getApplication()).getPreferences();
        final Player player;
        String token;
        try {
            PlayerObject obj = new PlayerObject(userInfo);
            token = obj.getString("yoink_token");
            player = new Player(obj);
        } catch (JSONException e) {
            YGLogManager.getInstance().addLog(LOG_PREFIX + ".bad_user", userInfo, System.currentTimeMillis());
            return;
        }
        prefs.setYoinkToken(token);
        prefs.savePlayer(player);

        Intent result = new Intent(null, Uri.parse("content://dummy"));
        result.putExtra(USER_REGISTERED, true);
        result.putExtra(YOINK_TOKEN, token);
        setResult(RESULT_OK, result);

        if (player.getNickname() == null || player.getNickname().length() == 0) {
            mdlgNickname = new YGNicknameDialog(this, mID_LAYOUT_NICKNAME_PROMPT);
            mdlgNickname.setNicknameListener(new YGNicknameDialog.OnNicknameListener() {
                public void onConfirmed(String newNickname) {
                    player.setNickname(newNickname);
                    prefs.savePlayer(player);
                    mdlgNickname = null;
                    finish();
                }
            });
            mdlgNickname.show();
        }
    }

    public void receivedResponse(WSRequest request) {
        YGLogManager.getInstance().addLog(LOG_PREFIX + ".ok", request.getURI().getPath(), System.currentTimeMillis());
    }

    public void receivedError(WSRequest request) {
        YGLogManager.getInstance().addLog(LOG_PREFIX + ".error",
                request.getURI().getPath() + " " + request.getResultStatusCode(), System.currentTimeMillis());
    }
}
