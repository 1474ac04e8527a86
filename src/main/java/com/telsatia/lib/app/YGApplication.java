package com.telsatia.lib.app;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.service.YGNotificationService;
import com.telsatia.lib.ws.request.WSRequestFactory;

/**
 * The game's application: it holds the preferences and the request factory that every screen
 * shares. Each game supplies its own name, id and configuration.
 */
public abstract class YGApplication extends Application {

    private Preferences mPreferences;
    private WSRequestFactory mRequestFactory;

    public abstract Class<?> getGameActitityClass();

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
}
