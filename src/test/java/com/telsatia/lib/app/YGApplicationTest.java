/*
 * Tests for YGApplication's player handling and its cache database. The first test shows that
 * getPlayer keeps returning the same in-memory guest until a Player is saved to the preferences.
 * After that it returns a newly loaded Player carrying the saved id, nickname, registration and
 * per-type scores. The second test checks that the three leaderboard tables and the feeds table
 * expose the columns the screens read.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telsatia.host.Host;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YGApplicationTest {

    /**
     * Every score belongs to player 1001 and has a fixed created time, so the round trip through
     * the preferences can be compared exactly.
     */
    private static Score score(int type, long value, long rank) {
        Score s = new Score();
        s.setYoinkId(1001);
        s.setScoreType(type);
        s.setScore(value);
        s.setGlobalRank(rank);
        s.setCreatedTime(1700000100);
        return s;
    }

    @Test
    public void playerFollowsThePreferencesAndIsRegisteredOnlyOnceSaved() {
        YGApplication app = Host.app();
        Player guest = app.getPlayer();
        // With nothing saved yet, the player is a guest and isRegisteredPlayer returns 0.
        assertEquals(0, app.isRegisteredPlayer());
        guest.setNickname("Ghoul");
        assertSame(guest, app.getPlayer()); // unsaved changes last

        Player me = new Player();
        me.setYoinkId(1001);
        me.setNickname("Ghoul");
        // 1 | 2 is 3, the value isRegisteredPlayer returns once this player is saved.
        me.setRegistered(1 | 2);
        me.setScore(score(1, 420, 3));
        me.setScore(score(2, 12, 9));
        // Saving replaces the instance that getPlayer hands out, as assertNotSame below proves.
        app.getPreferences().savePlayer(me);

        Player loaded = app.getPlayer();
        assertNotSame(guest, loaded);
        assertEquals(3, app.isRegisteredPlayer());
        assertEquals(1001, loaded.getYoinkId());
        assertEquals("Ghoul", loaded.getNickname());
        // Scores are kept per type, so the two setScore calls give two entries that getScore looks
        // up by type.
        assertEquals(2, loaded.getScores().size());
        assertEquals(420, loaded.getScore(1).getScore());
        assertEquals(3, loaded.getScore(1).getGlobalRank());
        assertEquals(1700000100, loaded.getScore(1).getCreatedTime());
        assertEquals(12, loaded.getScore(2).getScore());
    }

    @Test
    public void cacheDatabaseAnswersTheLeaderboardAndFeedQueries() {
        SQLiteDatabase db = Host.app().getReadableDatabase();
        for (String table : new String[] {"leaderboard_scores", "leaderboard_scores_global",
                "leaderboard_scores_top10"}) {
            // The query filters on leaderboard_type and orders by score, so it fails if either
            // column is absent.
            Cursor cur = db.query(table, null, "leaderboard_type='1'", null, null, null, "score DESC");
            for (String col : new String[] {"yoink_id", "global_rank", "friend_rank", "nick_name",
                    "first_name", "last_name", "photo_1", "photo_2", "score", "created_time",
                    "modifieded_time", "server_time"}) {
                // getColumnIndex returns -1 for an absent column; the message names the table and
                // column.
                assertTrue(table + "." + col, cur.getColumnIndex(col) >= 0);
            }
            cur.close();
        }
        Cursor cur = db.query("feeds", null, null, null, null, null, null);
        for (String col : new String[] {"feed_id", "type", "params", "message", "photo_url",
                "created_time", "modifieded_time", "server_time"}) {
            assertTrue("feeds." + col, cur.getColumnIndex(col) >= 0);
        }
        cur.close();
        db.close();
    }
}
