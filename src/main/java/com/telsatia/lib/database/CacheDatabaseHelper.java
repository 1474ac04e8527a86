package com.telsatia.lib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local cache of the service's leaderboards and feeds, which the screens read while the
 * service is slow or away. Its schema: one table per leaderboard (friends, global, top 10), all
 * with the same columns, and the feeds, which come back in the order they were stored.
 */
public class CacheDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "yg_cache.db";
    private static final int DATABASE_VERSION = 2;

    public static final String[] LEADERBOARD_TABLES = {
            "leaderboard_scores", "leaderboard_scores_global", "leaderboard_scores_top10" };
    public static final String FEED_TABLE = "feeds";

    private static final String LEADERBOARD_COLUMNS = " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " leaderboard_type INTEGER NOT NULL, yoink_id INTEGER NOT NULL,"
            + " global_rank INTEGER, friend_rank INTEGER, nick_name TEXT, first_name TEXT,"
            + " last_name TEXT, photo_1 TEXT, photo_2 TEXT, score INTEGER NOT NULL,"
            + " created_time INTEGER, modifieded_time INTEGER, server_time INTEGER)";
    private static final String FEED_COLUMNS = " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " feed_id INTEGER UNIQUE, type INTEGER,"
            + " params TEXT, message TEXT, photo_url TEXT, created_time INTEGER,"
            + " modifieded_time INTEGER, server_time INTEGER)";

    public CacheDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : LEADERBOARD_TABLES) {
            db.execSQL("CREATE TABLE " + table + LEADERBOARD_COLUMNS);
        }
        db.execSQL("CREATE TABLE " + FEED_TABLE + FEED_COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A cache only: it is dropped and filled again from the service.
        for (String table : LEADERBOARD_TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        db.execSQL("DROP TABLE IF EXISTS " + FEED_TABLE);
        onCreate(db);
    }
}
