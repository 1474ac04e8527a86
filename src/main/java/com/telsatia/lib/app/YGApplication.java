package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.telsatia.lib.R;
import com.telsatia.lib.database.CacheDatabaseHelper;
import com.telsatia.lib.database.LeaderboardCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.service.YGNotificationService;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.text.NumberFormat;
import java.util.HashMap;

/**
 * The game's application: it holds the preferences and the request factory that every screen
 * shares. Each game supplies its own name, id and configuration.
 */
public abstract class YGApplication extends Application {

    private static final String APP_STATE_PREFIX = "prefs.app.state.";

    private Preferences mPreferences;
    private WSRequestFactory mRequestFactory;
    private YGPlatformEventManager mPFEventManager;
    private CacheDatabaseHelper mCacheDatabase;
    private Player mPlayer;
    private String mPlayerJson;
    private volatile YGBaseActivity mBaseActivity;
    private final HashMap<Integer, Player> mGlobalRank1Players = new HashMap<Integer, Player>();

    public abstract Class<?> getGameActivityClass();

    public abstract String getAppName();

    public abstract String getAppTag();

    public abstract int getAppId();

    public abstract String getAdMobId();

    public abstract int getDefaultFeedsResId();

    public abstract int getDefaultLeaderboardResId();

    public abstract int getDefaultAppConfigResId();

    public abstract String getCBAppId();

    public abstract String getCBAppSignature();

    public abstract int getNumLeaderboardType();

    public abstract int getDefaultLeaderboardType();

    public abstract int[][] getLeaderboardTypeMetaData();

    @Override
    public void onCreate() {
        super.onCreate();
        mPreferences = new Preferences(this);
        mRequestFactory = new WSRequestFactory(this);
        mPFEventManager = new YGPlatformEventManager();
        mCacheDatabase = new CacheDatabaseHelper(this);
        YGLogManager.getInstance().init(this);
    }

    public Preferences getPreferences() {
        return mPreferences;
    }

    public WSRequestFactory getRequestFactory() {
        return mRequestFactory;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void startNotificationService() {
        startService(new Intent(this, YGNotificationService.class));
    }

    public YGPlatformEventManager getPFEventManager() {
        return mPFEventManager;
    }

    /**
     * @return the local cache of leaderboards and feeds
     */
    public SQLiteDatabase getReadableDatabase() {
        return mCacheDatabase.getReadableDatabase();
    }

    /**
     * The player saved in the preferences, or a new one while none is saved. Changes to it last
     * until another player is saved; saving it keeps them.
     */
    public Player getPlayer() {
        String saved = mPreferences.getSharedPreferences()
                .getString(Preferences.USER_PLAYER_SCORES, null);
        if (mPlayer == null || !TextUtils.equals(saved, mPlayerJson)) {
            mPlayerJson = saved;
            mPlayer = mPreferences.loadPlayer();
            if (mPlayer == null) {
                mPlayer = new Player();
            }
        }
        return mPlayer;
    }

    /**
     * @return 0 for a guest; else 1, plus 2 when Facebook and 4 when Google is linked
     */
    public int isRegisteredPlayer() {
        return getPlayer().getRegistered();
    }

    /**
     * Runs an app's action: opens its store page or its web page. An unknown action, or one no
     * installed app can open, does nothing.
     */
    public void doAction(Activity activity, ActionObject action) {
        String uri = null;
        if (action == null) {
            return;
        } else if (ActionObject.TYPE_MARKET.equals(action.getType())
                && action.getPackageName() != null) {
            uri = "market://details?id=" + action.getPackageName();
        } else if (ActionObject.TYPE_WEB.equals(action.getType())) {
            uri = action.getUrl();
        }
        if (uri != null) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            } catch (ActivityNotFoundException e) {
                YGLogManager.getInstance().addLog("action.failed", uri, System.currentTimeMillis());
            }
        }
    }

    // The web contents' app state, the version, the user flow.

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Keeps a value the web contents store under a tag, across runs. */
    public void setAppState(String tag, String value) {
        mPreferences.getSharedPreferences().edit().putString(APP_STATE_PREFIX + tag, value).commit();
    }

    public String getAppState(String tag) {
        return mPreferences.getSharedPreferences().getString(APP_STATE_PREFIX + tag, null);
    }

    /**
     * Opens the sign-up flow over the caller, which gets its result as request 102.
     */
    public void openUserFlow(Activity caller) {
        caller.startActivityForResult(new Intent(caller, YGNativeUserFlowActivity.class),
                YGBaseActivity.REQUEST_USER_FLOW);
    }

    /**
     * @return the game's first screen while it lives, else null
     */
    public YGBaseActivity getBaseActivity() {
        return mBaseActivity;
    }

    void setBaseActivity(YGBaseActivity activity) {
        mBaseActivity = activity;
    }

    // The marketplace the build targets, named in invite links.

    public String getTargetMarketplace() {
        return getString(R.string.target_marketplace);
    }

    // Ads for unregistered players in the feed overlay.

    /**
     * @return whether an ad banner can be asked for: only while the device is online
     */
    public boolean canShowAds() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    // Leaderboard screen

    /**
     * @return the score type last played, or the game's default before any is recorded
     */
    public int getLastPlayedLeaderboardType() {
        int type = mPreferences.getGameTypePlayedLast();
        return type != 0 ? type : getDefaultLeaderboardType();
    }

    /**
     * The holder of the first place of a score type of this game, which callers fill from the
     * service; until then it is nobody, with a score of 0. Null for a type the game lacks.
     */
    public Player getGlobalRank1Player(int scoreType) {
        Player player = mGlobalRank1Players.get(scoreType);
        int[][] types = getLeaderboardTypeMetaData();
        for (int i = 0; player == null && i < getNumLeaderboardType(); i++) {
            if (types[i][0] == scoreType) {
                player = new Player();
                player.setNickname("");
                Score score = new Score();
                score.setScoreType(scoreType);
                player.setScore(score);
                mGlobalRank1Players.put(scoreType, player);
            }
        }
        return player;
    }

    /** @return the score with the locale's digit grouping, e.g. 12,500 */
    public String getFormattedScoreString(long score) {
        return NumberFormat.getIntegerInstance().format(score);
    }

    /** Fetches every leaderboard of every score type of this game into the local cache. */
    public void updateLocalLeaderboardCache() {
        int[][] types = getLeaderboardTypeMetaData();
        for (String table : CacheDatabaseHelper.LEADERBOARD_TABLES) {
            for (int i = 0; i < getNumLeaderboardType(); i++) {
                new LeaderboardCacheUpdateService(this, table, types[i][0], null).start();
            }
        }
    }
}
