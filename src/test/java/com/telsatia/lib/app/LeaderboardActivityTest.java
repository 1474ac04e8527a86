/*
 * Robolectric tests of LeaderboardActivity run against a local PlatformServer. Each test signs in
 * by starting the server with a token for a player id and saving a Player with that id to the
 * preferences, may seed the leaderboard_scores table, then opens the activity with the extras the
 * game passes. Assertions made while the test holds the lock on mServer.state see the screen
 * before the service has answered, such as cached rows and a visible spinner. Assertions after
 * waitLoaded see it once loading has ended. rows() flattens the list into one comparable string.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telsatia.host.Host;
import com.telsatia.lib.R;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.YGNicknameDialog;
import com.telsatia.zombieslivewallpaper.app.ZombiesLiveWallpaperApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PlatformServer;

/**
 * All tests use TwoTypeGame, except the last-but-one test, which overrides it with the plain
 * ZombiesLiveWallpaperApplication to check that app's own metadata.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LeaderboardActivityTest.TwoTypeGame.class)
public class LeaderboardActivityTest {

    /** The zombies app as a game with two score types: kills (1) and best streak (2). */
    public static class TwoTypeGame extends ZombiesLiveWallpaperApplication {
        @Override
        public int getNumLeaderboardType() {
            // Must match the two rows returned by getLeaderboardTypeMetaData below.
            return 2;
        }

        @Override
        public int getDefaultLeaderboardType() {
            // open(0) sends no type extra, so the screen falls back to this type.
            // typePulldownSwitchesTheScoreType starts on kills because of it.
            return 1;
        }

        @Override
        public int[][] getLeaderboardTypeMetaData() {
            // Each row starts with its type number, 1 or 2. The pulldown header shows the name
            // string of the chosen row, which the pulldown test reads back as "Best streak".
            return new int[][] {
                    {1, R.string.score_type_kills_name, 0, 0, 0, 0, 0, R.string.score_type_kills_label},
                    {2, R.string.score_type_streak_name, 0, 0, 0, 0, 0, R.string.score_type_streak_label}};
        }
    }

    /**
     * Assigned by signIn, which every test calls first, so stopServer always has a server to stop.
     */
    private PlatformServer mServer;

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Signs in as the service's player with that id. */
    private void signIn(int id, String nickname, int registered) throws Exception {
        // The server is started for this id's token, and the same id is saved as the local player.
        // The rows for that id are then the ones rows() marks with *.
        mServer = Host.startServer("token-" + id);
        Player me = new Player();
        me.setYoinkId(id);
        me.setNickname(nickname);
        // Tests pass 3 for a full player. They pass 0 for the nickname-less player, whose screen
        // hides the tab group and shows a nickname prompt.
        me.setRegistered(registered);
        Host.app().getPreferences().savePlayer(me);
    }

    /**
     * Writes straight into the cache table that the screen shows before the service answers. A row
     * appears only under the type it is stored with.
     */
    private static void cache(int type, int id, String nick, long score) {
        ContentValues v = new ContentValues();
        v.put("leaderboard_type", type);
        v.put("yoink_id", id);
        v.put("nick_name", nick);
        v.put("score", score);
        Host.app().getReadableDatabase().insert("leaderboard_scores", null, v);
    }

    /** Opens the screen as YGGameActivity.openLeaderboard does. */
    private static LeaderboardActivity open(int type) {
        Intent intent = new Intent(Host.app(), LeaderboardActivity.class);
        // With 0 or less, no LeaderboardType extra is sent, so the activity uses the app's default
        // type.
        if (type > 0) {
            intent.putExtra("LeaderboardType", type);
        }
        intent.putExtra("LayoutId", R.layout.leaderboard_screen);
        // setup() takes the activity through create, start and resume. The views exist when this
        // returns and the first load has already begun.
        return Robolectric.buildActivity(LeaderboardActivity.class, intent).setup().get();
    }

    private static void waitLoaded(Activity a) throws InterruptedException {
        // pb_loading goes GONE when loading ends, whether it succeeded or failed. The test with
        // the service stopped relies on the failure case.
        Host.waitFor(() -> a.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
    }

    /** The rows as "nickname score", the highlighted one marked with *. */
    private static String rows(Activity a) {
        // For example, two rows where the player's own row is second give "Brains 650|Ghoul 420*".
        ListView lv = a.findViewById(R.id.lv_leader_board);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so the text reflects the
            // adapter's current data.
            View row = lv.getAdapter().getView(i, null, lv);
            sb.append(i > 0 ? "|" : "").append(text(row, R.id.tv_nickname)).append(' ')
                    .append(text(row, R.id.tv_score)).append(row.findViewById(
                    R.id.iv_leaderboard_item_background).getVisibility() == View.VISIBLE ? "*" : "");
        }
        return sb.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The cached rows are 600 and 400. Under the lock they are shown with the spinner up; once the
     * service answers, its 650 and 420 replace them.
     */
    @Test
    public void showsTheCachedScoresThenTheServicesWithOwnRowHighlighted() throws Exception {
        signIn(1001, "Ghoul", 3);
        cache(1, 1002, "Brains", 600);
        cache(1, 1001, "Ghoul", 400);
        LeaderboardActivity a;
        synchronized (mServer.state) { // the service answers once this is left
            a = open(1);
            assertEquals("Brains 600|Ghoul 400*", rows(a));
            assertEquals(View.VISIBLE, a.findViewById(R.id.pb_loading).getVisibility());
        }
        waitLoaded(a);
        assertEquals("Brains 650|Ghoul 420*", rows(a));
    }

    @Test
    public void typePulldownSwitchesTheScoreType() throws Exception {
        signIn(1001, "Ghoul", 3);
        LeaderboardActivity a = open(0); // the game's default type, kills
        waitLoaded(a);
        ExpandableListView types = a.findViewById(R.id.spn_score_type);
        assertEquals(View.VISIBLE, types.getVisibility());
        // Expanding group 0 opens the pulldown so its children can be clicked. Flat position 2
        // counts the header at 0 and kills at 1.
        types.expandGroup(0);
        synchronized (mServer.state) {
            types.performItemClick(null, 2, 0); // second child: best streak
            assertEquals("", rows(a)); // nothing cached for it yet: no kills rows under its name
        }
        waitLoaded(a);
        // After the switch only the player's own streak row exists on the service.
        assertEquals("Ghoul 12*", rows(a));
        // The header is rebuilt through the adapter so the test can read the name of the chosen
        // type.
        View header = types.getExpandableListAdapter().getGroupView(0, false, null, types);
        assertEquals("Best streak", text(header, R.id.tv_item));
    }

    @Test
    public void tabsSwitchFriendsGlobalAndTop10ForARegisteredPlayer() throws Exception {
        signIn(1001, "Ghoul", 3);
        LeaderboardActivity a = open(1);
        waitLoaded(a);
        // The tab group is shown for this registered player; for the player registered as 0 it is
        // GONE.
        assertEquals(View.VISIBLE, a.findViewById(R.id.grp_leaderboard_types).getVisibility());
        a.findViewById(R.id.tab_global).performClick();
        waitLoaded(a);
        // The global tab adds the third player, who is not among the friends rows shown at the
        // end.
        assertEquals("Brains 650|Ghoul 420*|Shambler 90", rows(a));
        ListView lv = a.findViewById(R.id.lv_leader_board);
        // Global rows have no tv_rank_friend view at all.
        assertNull(lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_rank_friend));
        a.findViewById(R.id.tab_top10).performClick();
        waitLoaded(a);
        assertEquals("Brains 650|Ghoul 420*|Shambler 90", rows(a));
        a.findViewById(R.id.tab_friends).performClick();
        waitLoaded(a);
        assertEquals("Brains 650|Ghoul 420*", rows(a));
    }

    @Test
    public void rankOneLineNamesEachTypesLeader() throws Exception {
        signIn(1001, "Ghoul", 3);
        LeaderboardActivity a;
        ViewFlipper feeds;
        synchronized (mServer.state) {
            a = open(1);
            feeds = a.findViewById(R.id.flipper_feeds);
            // Before the service answers, the kills line shows its empty text with two spaces
            // after the colon.
            assertEquals("Kills #1:  no score yet", ((TextView) feeds.getChildAt(0)).getText().toString());
        }
        // Rank lines fill in asynchronously. Child 0 belongs to type 1 and child 1 to type 2, in
        // metadata order.
        Host.waitFor(() -> ((TextView) feeds.getChildAt(0)).getText().toString().contains("Brains"));
        assertEquals("Kills #1: Brains 650", ((TextView) feeds.getChildAt(0)).getText().toString());
        assertEquals("Best streak #1: Ghoul 12", ((TextView) feeds.getChildAt(1)).getText().toString());
        // Waiting here keeps the test from ending while the leaderboard load is still running.
        waitLoaded(a);
    }

    @Test
    public void playerWithoutNicknameIsPromptedAndTheNicknameIsSavedAndShown() throws Exception {
        signIn(1004, null, 0);
        // The cached row has this player's id and an empty nickname, which the prompt's answer
        // replaces.
        cache(1, 1004, "", 5);
        LeaderboardActivity a;
        synchronized (mServer.state) { // the cached row, renamed before the service answers
            a = open(1);
            assertEquals(View.GONE, a.findViewById(R.id.grp_leaderboard_types).getVisibility());
            // The prompt is the latest dialog because it was shown while the activity opened.
            YGNicknameDialog prompt = (YGNicknameDialog) ShadowDialog.getLatestDialog();
            EditText nickname = prompt.findViewById(R.id.et_nickname);
            nickname.setText("Rot");
            // "Rot" is too short: the dialog stays open and its error icon turns visible.
            prompt.findViewById(R.id.btn_done).performClick();
            assertTrue(prompt.isShowing());
            assertEquals(View.VISIBLE, prompt.findViewById(R.id.iv_nickname_error).getVisibility());
            // Leading and trailing spaces are trimmed, so " Rotter " is saved as "Rotter".
            nickname.setText(" Rotter ");
            prompt.findViewById(R.id.btn_done).performClick();
            assertFalse(prompt.isShowing());
            assertEquals("Rotter", Host.app().getPreferences().loadPlayer().getNickname());
            // The cached row is renamed and still highlighted before the service answers.
            assertEquals("Rotter 5*", rows(a));
        }
        waitLoaded(a);
    }

    @Test
    public void closeReturnsExitTypeNext() throws Exception {
        signIn(1001, "Ghoul", 3);
        LeaderboardActivity a = open(1);
        waitLoaded(a);
        // The close button finishes the screen with RESULT_OK and an ExitType of 2 in the result
        // intent.
        a.findViewById(R.id.btn_navi_close).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("ExitType", 0));
    }

    @Test
    @Config(application = ZombiesLiveWallpaperApplication.class)
    public void opensWithTheZombiesOwnMetadataWhileTheServiceIsAway() throws Exception {
        signIn(1001, "Ghoul", 3);
        // The server is stopped before the screen opens, so its update fails.
        mServer.stop();
        // Type 0 is the type this app's screen shows with open(0), as the final assertion proves.
        cache(0, 1002, "Brains", 600);
        LeaderboardActivity a = open(0);
        // With this app's own metadata, the type pulldown is hidden and the rank-line flipper has
        // no children.
        assertEquals(View.GONE, a.findViewById(R.id.spn_score_type).getVisibility());
        assertEquals(0, ((ViewFlipper) a.findViewById(R.id.flipper_feeds)).getChildCount());
        waitLoaded(a); // the update failed: the cached rows stay
        assertEquals("Brains 600", rows(a));
    }

    @Test
    public void updateLocalLeaderboardCacheFetchesEveryTableAndType() throws Exception {
        signIn(1001, "Ghoul", 3);
        // The cache update runs asynchronously. All three counts sit in one condition, so the wait
        // ends only when every table has been filled.
        Host.app().updateLocalLeaderboardCache();
        // friends 2 + 1, global 3 + 1, top 10 3 + 1 rows of kills + best streak
        Host.waitFor(() -> count("leaderboard_scores") == 3
                && count("leaderboard_scores_global") == 4 && count("leaderboard_scores_top10") == 4);
    }

    private static long count(String table) {
        // queryNumEntries returns the table's row count.
        return android.database.DatabaseUtils.queryNumEntries(Host.app().getReadableDatabase(), table);
    }
}
