/*
 * Tests YGGameActivity under GameApp's two score types. Before each test, registered player 1001
 * is saved with a local kills score of 500 and the activity is built. The test keeps the
 * activity's YGJsLib bridge to act as the game page. The tests cover the exit after contents never
 * load, gameover submission and rank merging, and opening the feed overlay, the leaderboard and
 * the feedback screen from the page.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.telsatia.host.Host;
import com.telsatia.lib.R;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.zombieslivewallpaper.app.ZombiesLiveWallpaperApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = YGGameActivityTest.GameApp.class)
public class YGGameActivityTest {

    /** A game with two score types: kills (1) and streak (2). */
    public static class GameApp extends ZombiesLiveWallpaperApplication {
        @Override
        public int getNumLeaderboardType() {
            return 2;
        }

        @Override
        public int[][] getLeaderboardTypeMetaData() {
            // Unlike LeaderboardActivityTest's metadata, each row holds only the type number and
            // its name string. The page's "STREAK" type arrives at the leaderboard as type 2.
            return new int[][] {{1, R.string.score_type_kills_name}, {2, R.string.score_type_streak_name}};
        }
    }

    private PlatformServer mServer;
    private YGGameActivity mGame;
    private YGJSLibrary mPage;

    @Before
    public void start() throws Exception {
        mServer = Host.startServer("token-1001");
        Player me = new Player();
        me.setYoinkId(1001);
        me.setRegistered(1);
        // The local kills score of 500 is higher than the 420 the service holds for this player.
        Score kills = new Score();
        kills.setScoreType(1);
        kills.setScore(500);
        me.setScore(kills);
        Host.app().getPreferences().savePlayer(me);
        mGame = Robolectric.buildActivity(YGGameActivity.class).setup().get();
        // The tests call this bridge object as the game's page would.
        mPage = (YGJSLibrary) shadowOf(mGame.mWebView).getJavascriptInterface("YGJsLib");
    }

    @After
    public void stop() {
        mServer.stop();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exitsWithAMessageWhenTheContentsNeverReportLoaded() {
        // A loading dialog is showing as soon as setup returns.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading the game…",
                ((TextView) loading.findViewById(R.id.tv_message)).getText().toString());
        // Thirty seconds without contentsLoaded brings up the exit message, and the activity
        // finishes 1.5 seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ProgressDialog exiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(exiting.isShowing());
        assertEquals("The game could not start. Closing…", shadowOf(exiting).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(mGame.isFinishing());

        // A screen whose contents report loaded shows no exit message and does not finish, even
        // after 32 seconds.
        YGGameActivity loaded = Robolectric.buildActivity(YGGameActivity.class).setup().get();
        ((YGJSLibrary) shadowOf(loaded.mWebView).getJavascriptInterface("YGJsLib")).contentsLoaded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(loaded.isFinishing());

        // The back key asks for confirmation; the positive button leaves the game, which is then
        // destroyed.
        ActivityController<YGGameActivity> left = Robolectric.buildActivity(YGGameActivity.class).setup();
        left.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32)); // no exit message after leaving
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void gameOverKeepsTheBestScoresSubmitsThemAndTakesTheServersRanks() throws Exception {
        Player me = Host.app().getPlayer();
        // The service's player 0 starts with 11 as last played app, which the submission replaces
        // with 7.
        JSONObject ghoul = mServer.state.getJSONArray("players").getJSONObject(0).put("last_played_app_id", 11);
        // The page reports scores by name; kills maps to type 1 and streak to type 2.
        mPage.gameover("{\"kills\":300,\"streak\":20}");
        // The service replies asynchronously, so the test waits until the streak score exists and
        // carries a rank.
        Host.waitFor(() -> me.getScore(2) != null && me.getScore(2).getGlobalRank() > 0);
        // kills: 500 is kept here; the server keeps 1001's 420, behind friend 1002's 650
        assertEquals(500, me.getScore(1).getScore());
        assertEquals(2, me.getScore(1).getGlobalRank());
        assertEquals(2, me.getScore(1).getFriendRank());
        // streak: 20 beats the server's 12 and leads
        assertEquals(20, me.getScore(2).getScore());
        assertEquals(1, me.getScore(2).getGlobalRank());
        // Index 3 of the service's scores array holds this player's submitted streak.
        JSONObject streak = mServer.state.getJSONArray("scores").getJSONObject(3);
        assertEquals(20, streak.getLong("score"));
        assertEquals(7, ghoul.getInt("last_played_app_id"));
    }

    @Test
    public void theContentsOpenTheFeedOverlayTheLeaderboardAndTheFeedbackScreen() {
        // Platform screen 1 is the FeedOverlay dialog, and hidePlatformScreen(1) hides the same
        // dialog.
        mPage.showPlatformScreen(1, null);
        idle();
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay instanceof FeedOverlay && overlay.isShowing());
        mPage.hidePlatformScreen(1);
        idle();
        assertFalse(overlay.isShowing());

        // Platform screen 2 opens the leaderboard, and the string "true" for noBackground becomes
        // the boolean NoBackground extra.
        mPage.showPlatformScreen(2, "{\"type\":\"STREAK\",\"noBackground\":\"true\"}");
        idle();
        Intent board = shadowOf(mGame).getNextStartedActivity();
        assertEquals(LeaderboardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals(2, board.getIntExtra("LeaderboardType", 0));
        assertTrue(board.getBooleanExtra("NoBackground", false));
        mPage.showPlatformScreen(2, null); // not twice until it has closed
        idle();
        assertNull(shadowOf(mGame).getNextStartedActivity());
        // Delivering the leaderboard's result allows it to be opened again.
        shadowOf(mGame).receiveResult(board, Activity.RESULT_OK, null);
        mPage.showPlatformScreen(2, null);
        idle();
        // With null params no LeaderboardType extra is sent, so the leaderboard uses the default
        // type.
        assertFalse(shadowOf(mGame).getNextStartedActivity().hasExtra("LeaderboardType"));

        // Platform screen 4 opens the feedback screen.
        mPage.showPlatformScreen(4, null);
        idle();
        assertEquals(YGFeedbackScreenActivity.class.getName(),
                shadowOf(mGame).getNextStartedActivity().getComponent().getClassName());
    }
}
