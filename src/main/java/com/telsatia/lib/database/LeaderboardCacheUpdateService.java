/*
 * Refreshes one leaderboard cache table for one score type on its own thread. run() maps the table
 * name to the service's leaderboard name, submits the request and blocks on a one-shot latch until
 * a request callback counts it down or the wait runs out. Only a JSONArray answer is written;
 * write() swaps in the new rows in one transaction, so a failed write keeps the old ones.
 */
package com.telsatia.lib.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;

import org.json.JSONArray;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fetches one leaderboard (friends, global or top 10, by its cache table) of one score type from
 * the service and puts its rows in place of that table's rows of the type. It then tells the
 * handler, if any: 0 when the table was updated, -1 when the service or the database failed.
 */
public class LeaderboardCacheUpdateService extends Thread implements WSRequest.IWSRequestCallback {

    /** Longer than a request's own connect and read time-outs. */
    private static final long ANSWER_WAIT_SECONDS = 60;

    private final YGApplication mApp;
    private final String mTableName;
    private final int mScoreType;
    private final Handler mHandler;
    /**
     * Counted down once by either callback; with the volatile mResult it hands the answer from the
     * callback's thread to run().
     */
    private final CountDownLatch mAnswered = new CountDownLatch(1);
    private volatile Object mResult;

    public LeaderboardCacheUpdateService(YGApplication app, String tableName, int scoreType,
            Handler handler) {
        mApp = app;
        mTableName = tableName;
        mScoreType = scoreType;
        mHandler = handler;
        // Daemon, so a pending wait never holds the runtime open on its own.
        setDaemon(true);
    }

    /** @return the service's name of the leaderboard a cache table holds */
    static String leaderboardOf(String tableName) {
        // E.g. "leaderboard_scores_global" gives "global", "leaderboard_scores_top10" gives
        // "top10", and any other name, such as "leaderboard_scores", gives "friends".
        if (tableName.endsWith("_global")) {
            return "global";
        }
        return tableName.endsWith("_top10") ? "top10" : "friends";
    }

    @Override
    public void run() {
        int what = -1;
        WSRequest request = mApp.getRequestFactory().createRequestGetLeaderboard(this,
                mApp.getAppId(), leaderboardOf(mTableName), mScoreType);
        try {
            if (request != null) {
                request.submit();
                // The time-out result is ignored: with no answer mResult stays null and the
                // handler gets -1.
                mAnswered.await(ANSWER_WAIT_SECONDS, TimeUnit.SECONDS);
            }
            if (mResult instanceof JSONArray) {
                write(new LeaderboardScoreArray((JSONArray) mResult));
                what = 0;
            }
        } catch (InterruptedException e) {
            // request is non-null here, since only the await after submit() can be interrupted.
            request.cancel();
        } catch (SQLException e) {
            // the rows before stay
        }
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }

    private void write(LeaderboardScoreArray rows) {
        SQLiteDatabase db = mApp.getReadableDatabase();
        // Seconds since the epoch; the same stamp marks every row of this refresh as created and
        // modified, while server_time keeps the service's earned time.
        long now = System.currentTimeMillis() / 1000;
        db.beginTransaction();
        try {
            // Only this score type's rows are removed, so the table can hold several score types
            // side by side.
            db.delete(mTableName, "leaderboard_type=?", new String[] {String.valueOf(mScoreType)});
            for (int i = 0; i < rows.length(); i++) {
                LeaderboardScoreObject row = rows.get(i);
                if (row == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("leaderboard_type", mScoreType);
                values.put("yoink_id", row.getYoinkId());
                values.put("global_rank", row.getGlobalRank());
                values.put("friend_rank", row.getFriendRank());
                values.put("nick_name", row.getNickName());
                values.put("first_name", row.getFirstName());
                values.put("last_name", row.getLastName());
                values.put("photo_1", row.getPhotoUrl1());
                values.put("photo_2", row.getPhotoUrl2());
                values.put("score", row.getScore());
                values.put("created_time", now);
                values.put("modifieded_time", now);
                values.put("server_time", row.getTimeEarned());
                db.insertOrThrow(mTableName, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void receivedResponse(WSRequest request) {
        mResult = request.getResult();
        mAnswered.countDown();
    }

    @Override
    public void receivedError(WSRequest request) {
        // Leaves mResult null, so run() reports -1 right after.
        mAnswered.countDown();
    }
}
