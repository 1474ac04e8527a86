package com.telsatia.lib.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Feed;

import java.util.ArrayList;

/**
 * Replaces the cached feeds with the given ones off the UI thread, then tells the handler:
 * message 0 when the cache holds them, -1 when it could not be written.
 */
public class FeedCacheUpdateService extends Thread {

    private final YGApplication mApp;
    private final Handler mHandler;
    private final ArrayList<Feed> mFeeds;

    public FeedCacheUpdateService(YGApplication app, Handler handler, ArrayList<Feed> feeds) {
        mApp = app;
        mHandler = handler;
        mFeeds = feeds;
    }

    @Override
    public void run() {
        int what = 0;
        // The helper's readable database is its writable one unless the disk is full.
        SQLiteDatabase db = mApp.getReadableDatabase();
        db.beginTransaction();
        try {
            db.delete(CacheDatabaseHelper.FEED_TABLE, null, null);
            for (Feed feed : mFeeds) {
                ContentValues values = new ContentValues();
                values.put("feed_id", feed.getId());
                values.put("type", feed.getFeedAction());
                values.put("params", feed.getFeedActionParams());
                values.put("message", feed.getMessage());
                values.put("photo_url", feed.getPhotoUrl());
                values.put("created_time", feed.getCreatedTime());
                values.put("modifieded_time", feed.getModifiedTime());
                values.put("server_time", feed.getFeededTime());
                db.insertWithOnConflict(CacheDatabaseHelper.FEED_TABLE, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            what = -1;
        } finally {
            db.endTransaction();
        }
        mHandler.sendEmptyMessage(what);
    }
}
