package com.telsatia.lib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.model.PlayerObject;

import org.json.JSONException;

/**
 * All user preferences unrelated to a game are described within this file.
 */
public class Preferences {
  /**
   * These key strings are what is stored on the device. Changing one leaves the value saved under
   * the old key unread, and the getter falls back to its default.
   */
  public static final String APP_INITIALIZED = "prefs.app.initialized";
  public static final String APP_CONF_VERSION = "prefs.app.conf_version";
  public static final String USER_YOINK_ACCESS_TOKEN = "prefs.user.yoink_token";
  public static final String USER_AGREED_TOS = "prefs.user.agreed_on_tos";
  public static final String USER_PLAYER_SCORES = "prefs.user.scores";
  public static final String REVIEW_PROMPTED = "prefs.review.prompted"; // Integer
  public static final String NOTIFICATION_LAST_TIMESTAMP = "prefs.notification.last_timestamp";

  public static final String AIR_LAUNCH_INSTALLER = "prefs.air.launch_installer";
  public static final String AIR_LOCAL_CACHE = "prefs.air.local_cache";
  public static final String GAME_TYPE_LAST_PLAYED = "prefs.game.type_last_played";

  public static final String SERVICE_STATUS_KEY = "prefs.server.status";
  public static final String SERVICE_HOSTNAME_KEY = "prefs.server.hostname";
  public static final String SERVICE_PORT_KEY = "prefs.server.port";
  private static final String DEFAULT_SERVICE_PREFIX = "platform";
  public static final String SERVICE_PREFIX_KEY = "prefs.server.service_prefix";
  public static final String SERVICE_SSL_KEY = "prefs.server.ssl";
  public static final String APP_HAS_SHRTCT = "prefs.app.has_shortcut";
  private static final String DEFAULT_SERVICE_HOSTNAME = "prod.gamesvc.example";
  // PROD Settings
  public static final boolean DEFAULT_SERVICE_SSL_ENABLED = true;
  public static final int DEFAULT_SERVICE_PORT_HTTP = 80;
  public static final int DEFAULT_SERVICE_PORT_HTTPS = 443;

  private SharedPreferences mPrefs = null;
  private Context mContext = null;

  /**
   * A null context is rejected up front. The preferences come from the application context, so
   * every instance reads and writes the same default file.
   */
  public Preferences(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("The argument 'context' cannot be null");
    }

    mContext = context;
    mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  }

  /**
   * Exposes the underlying shared preferences
   */
  public final SharedPreferences getSharedPreferences() {
    return mPrefs;
  }

  //*************************************************************************************************/
  //  User Accounts
  //*************************************************************************************************/
  /**
   * Saves the users token
   *
   * @param accessToken The token
   */
  public void setYoinkToken(String accessToken) {
    // Every setter here uses commit(), which writes to disk synchronously on the calling thread.
    // Passing null removes the key, so the next getYoinkToken call stores the android id again.
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putString(USER_YOINK_ACCESS_TOKEN, accessToken);
    editor.commit();
  }

  /**
   * Retrieves the users Yoink token
   * NOTE:  If the token does not exist, the android id is stored and returned
   *
   * @return the token, or the android id if none had been set
   */
  public String getYoinkToken() {
    // A missing token is replaced by the android id and saved, so later calls return that same
    // value without going back to the application. The application context must be a
    // YGApplication, or the cast throws ClassCastException.
    String token = mPrefs.getString(USER_YOINK_ACCESS_TOKEN, null);

    if (token == null) {
      YGApplication app = (YGApplication) mContext.getApplicationContext();
      token = app.getAndroidId();

      setYoinkToken(token);
    }

    return token;
  }

  public void savePlayer(Player player) {
    // A null player is ignored, and a player that fails to convert to JSON is dropped silently. In
    // both cases the previously saved player stays as it was.
    if (player != null) {
      PlayerObject playerObj;
      try {
        playerObj = new PlayerObject(player);
      } catch (JSONException e) {
        return;
      }

      SharedPreferences.Editor editor = mPrefs.edit();
      editor.putString(USER_PLAYER_SCORES, playerObj.toString());
      editor.commit();
    }
  }

  public Player loadPlayer() {
    String jsonPlayer = mPrefs.getString(USER_PLAYER_SCORES, null);
    Player player = null;

    // Returns null both when nothing was saved and when the saved JSON no longer parses, and
    // callers cannot tell these apart.
    if (jsonPlayer != null) {
      try {
        PlayerObject playerObj = new PlayerObject(jsonPlayer);
        player = new Player(playerObj);
      } catch (JSONException e) {
      }
    }

    return player;
  }

  public void setAgreedOnTOS(boolean agreed) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putBoolean(USER_AGREED_TOS, agreed);
    editor.commit();
  }

  public boolean isAgreedOnTOS() {
    return mPrefs.getBoolean(USER_AGREED_TOS, false);
  }

  //*************************************************************************************************/
  //  Application
  //*************************************************************************************************/
  /**
   * Mark the application as initialized
   */
  public void setAppInitialized(boolean initialized) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putBoolean(APP_INITIALIZED, initialized);
    editor.commit();
  }

  public boolean isInitialized() {
    return mPrefs.getBoolean(APP_INITIALIZED, false);
  }

  /**
   * Sets the version number of the game configuration
   */
  public void setAppConfVersion(long version) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putLong(APP_CONF_VERSION, version);
    editor.commit();
  }

  /**
   * Gets the version number of the game configuration
   *
   * @return the version number of the config or -1 if it is not set
   */
  public long getAppConfigVersion() {
    return mPrefs.getLong(APP_CONF_VERSION, -1);
  }

  //*************************************************************************************************/
  //  Notifications
  //*************************************************************************************************/
  public void setReviewPromptStatus(int prompted) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putInt(REVIEW_PROMPTED, prompted);
    editor.commit();
  }

  /**
   * 0 means the prompt status was never stored.
   */
  public int getReviewPromptStatus() {
    return mPrefs.getInt(REVIEW_PROMPTED, 0);
  }

  /**
   * Stores the timestamp of the latest notification
   *
   * @param time the server's time
   */
  public void setLatestNotificationTime(long time) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putLong(NOTIFICATION_LAST_TIMESTAMP, time);
    editor.commit();
  }

  /**
   * Gets the timestamp of the latest notification
   *
   * @return the latest notification or 0 if one was never set
   */
  public long getLatestNotificationTime() {
    return mPrefs.getLong(NOTIFICATION_LAST_TIMESTAMP, 0);
  }

  //*************************************************************************************************/
  //  AIR
  //*************************************************************************************************/
  public void setLastAIRInstallerTime(long time) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putLong(AIR_LAUNCH_INSTALLER, time);
    editor.commit();
  }

  public long getLastAIRInstallerTime() {
    return mPrefs.getLong(AIR_LAUNCH_INSTALLER, 0);
  }

  /**
   * Stores the local path of the most recent AIR download
   *
   * @param path the path of the air
   */
  public void setAIRLocalCache(String path) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putString(AIR_LOCAL_CACHE, path);
    editor.commit();
  }

  public String getAIRLocalCache() {
    return mPrefs.getString(AIR_LOCAL_CACHE, null);
  }

  public void setGameTypePlayedLast(int type) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putInt(GAME_TYPE_LAST_PLAYED, type);
    editor.commit();
  }

  public int getGameTypePlayedLast() {
    // 0 is returned when no game type has been recorded.
    return mPrefs.getInt(GAME_TYPE_LAST_PLAYED, 0);
  }

  //*************************************************************************************************/
  //  Service
  //*************************************************************************************************/
  public void setServiceHostname(String hostname) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putString(SERVICE_HOSTNAME_KEY, hostname);
    editor.commit();
  }

  public String getServiceHostname() {
    // Storing null through setServiceHostname removes the key, so this falls back to the default
    // host again. The same holds for the service prefix.
    return mPrefs.getString(SERVICE_HOSTNAME_KEY, DEFAULT_SERVICE_HOSTNAME);
  }

  public void setServicePort(int port) {
    SharedPreferences.Editor editor = mPrefs.edit();
    // Stored as a string, which is how getServicePort reads it
    editor.putString(SERVICE_PORT_KEY, String.valueOf(port));
    editor.commit();
  }

  /**
   * The port is kept as a string. An unset or non-numeric value falls back to 443 when SSL is on
   * (the default) and 80 when it is off. A stored number always wins over the SSL flag. Example:
   * nothing stored and SSL unset gives 443, while "8080" stored gives 8080 whatever the SSL flag
   * says.
   */
  public int getServicePort() {
    int defaultPort = DEFAULT_SERVICE_PORT_HTTP;
    if (mPrefs.getBoolean(SERVICE_SSL_KEY, DEFAULT_SERVICE_SSL_ENABLED)) {
      defaultPort = DEFAULT_SERVICE_PORT_HTTPS;
    }

    // The empty default makes parseInt throw, which routes an unset port to defaultPort.
    String portString = mPrefs.getString(SERVICE_PORT_KEY, "");

    try {
      return Integer.parseInt(portString);
    } catch (Exception e) {
    }
    return defaultPort;
  }

  public void setServicePrefix(String prefix) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putString(SERVICE_PREFIX_KEY, prefix);
    editor.commit();
  }

  public String getServicePrefix() {
    return mPrefs.getString(SERVICE_PREFIX_KEY, DEFAULT_SERVICE_PREFIX);
  }

  public void enableSSL(boolean enabled) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putBoolean(SERVICE_SSL_KEY, enabled);
    editor.commit();
  }

  /**
   * @return true if all communications should be over SSL, false otherwise
   */
  public Boolean isSSL() {
    // Uses the same default as getServicePort, so with nothing stored both agree on SSL and port
    // 443.
    return mPrefs.getBoolean(SERVICE_SSL_KEY, DEFAULT_SERVICE_SSL_ENABLED);
  }

  /**
   * @return whether a shortcut creation has been recorded
   */
  public boolean getHasShortcut() {
    return mPrefs.getBoolean(APP_HAS_SHRTCT, false);
  }

  /**
   * Sets that the user has attempted to create a shortcut
   */
  public void setHasShortcut() {
    // This class only ever sets the flag to true, and nothing here clears it.
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putBoolean(APP_HAS_SHRTCT, true);
    editor.commit();
  }
}
