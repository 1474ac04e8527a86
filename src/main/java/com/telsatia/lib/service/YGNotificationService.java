/*
 * Runs as a started service that is its own request callback: onStartCommand asks for
 * notifications after the stored latest time, receivedResponse posts those still newer than it and
 * stores the newest time seen, and both callbacks end the service with stopSelf.
 */
package com.telsatia.lib.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.telsatia.lib.R;
import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.request.WSRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the service for the notifications newer than the last one shown, posts each of them, and
 * stores the newest time.
 */
public class YGNotificationService extends Service implements WSRequest.IWSRequestCallback {

    private static final String CHANNEL_ID = "yg_notifications";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        YGApplication app = (YGApplication) getApplication();
        app.getRequestFactory()
                .createRequestGetNotifications(this, app.getPreferences().getLatestNotificationTime())
                .submit();
        // If the system kills the process, the service is not restarted until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void receivedResponse(WSRequest request) {
        Preferences prefs = ((YGApplication) getApplication()).getPreferences();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 this builder is replaced by one tied to the channel, created first, since
        // notifications there need a channel.
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        JSONArray notifications = (JSONArray) request.getResult();
        long latest = prefs.getLatestNotificationTime();
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject n = notifications.optJSONObject(i);
            long time = n.optLong("time");
            // Compared against the stored time, not the running maximum, so entries of one answer
            // are not skipped for being older than another in it; a missing time reads as 0.
            if (time <= prefs.getLatestNotificationTime()) {
                continue;
            }
            // getIdentifier returns 0 when no drawable has that name, which selects the default
            // icon.
            int icon = getResources().getIdentifier(n.optString("icon"), "drawable", getPackageName());
            builder.setSmallIcon(icon != 0 ? icon : R.drawable.notif_icon_default)
                    .setContentTitle(n.optString("title")).setContentText(n.optString("message"))
                    .setWhen(time).setAutoCancel(true);
            // The time, cut to an int, is also the notification id.
            nm.notify((int) time, builder.build());
            // With a stored 1000 and times 1500 then 1200, latest ends at 1500.
            latest = Math.max(latest, time);
        }
        prefs.setLatestNotificationTime(latest);
        stopSelf();
    }

    @Override
    public void receivedError(WSRequest request) {
        stopSelf();
    }
}
