/*
 * Runs FriendsManagerActivity against a PlatformServer whose "players" and "friendships" JSON
 * state each test seeds and then inspects. start() adds extra players, launches the screen on a
 * chosen tab and waits for either rows or the error view. Helpers then read the visible tab's
 * ListView, click row buttons and map server friendship records to 0 (none), 1 (requested) or 2
 * (friend). Tests check tab counts, row order, request results, the approve-all confirmation,
 * sorting and a failed load.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.host.Host;
import com.telsatia.lib.R;
import com.telsatia.lib.widget.FriendRowView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsManagerActivityTest {

    private PlatformServer mServer;
    private FriendsManagerActivity mActivity;

    @After
    public void stop() {
        mServer.stop();
    }

    /** Starts the screen as the main menu (suggested) or the feed overlay (its fm_type) does. */
    private void start(String token, String listType, String... extraPlayers) throws Exception {
        // The server starts here rather than in a @Before method so that each test can choose its
        // player token.
        mServer = Host.startServer(token);
        // extra players: id, nickname, then "friend" | "to" (asked by 1001) | "from" (asks 1001)
        for (int i = 0; i < extraPlayers.length; i += 3) {
            int id = Integer.parseInt(extraPlayers[i]);
            mServer.state.getJSONArray("players").put(new JSONObject().put("yoink_id", id)
                    .put("yoink_token", "t" + id).put("nickname", extraPlayers[i + 1]).put("registered", 1));
            // Only "from" reverses the direction, and only "friend" gets state friend. For
            // example, "1006", "Carl", "to" stores from 1001, to 1006, state requested.
            boolean fromMe = !extraPlayers[i + 2].equals("from");
            mServer.state.getJSONArray("friendships").put(new JSONObject().put("from", fromMe ? 1001 : id)
                    .put("to", fromMe ? id : 1001)
                    .put("state", extraPlayers[i + 2].equals("friend") ? "friend" : "requested"));
        }
        // The extra players must be in server state before setup(), because the screen loads its
        // lists as it starts.
        mActivity = Robolectric.buildActivity(FriendsManagerActivity.class,
                new Intent().putExtra(FriendsManagerActivity.DEFAULT_LIST_TYPE, listType)).setup().get();
        // Either a filled list or a visible error view ends the wait, so start also serves the
        // failed-load test.
        Host.waitFor(() -> list().getChildCount() > 0
                || mActivity.findViewById(R.id.tv_error_message).getVisibility() == View.VISIBLE);
    }

    private ListView list() {
        // Returns the ListView of the first visible group, or null when none is visible. The 20 ms
        // idle lets posted main-looper work run, so callers that call list() in a loop see fresh
        // rows.
        for (int id : new int[] {R.id.grp_friends, R.id.grp_pending, R.id.grp_suggested}) {
            View group = mActivity.findViewById(id);
            if (group.getVisibility() == View.VISIBLE) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return (ListView) group.findViewById(R.id.lv_friends);
            }
        }
        return null;
    }

    /**
     * Nicknames in on-screen row order, so tests compare ordering as one string, such as "Abe
     * Brains Carl".
     */
    private String names() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++) {
            out.append(((FriendRowView) list().getChildAt(i)).getFriend().getNickname()).append(' ');
        }
        return out.toString().trim();
    }

    /**
     * Returns null when no displayed row has that id, which makes act fail on its first call.
     */
    private FriendRowView row(int yoinkId) {
        for (int i = 0; i < list().getChildCount(); i++) {
            FriendRowView row = (FriendRowView) list().getChildAt(i);
            if (row.getFriend().getYoinkId() == yoinkId) {
                return row;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Records are directed: friendship(1003, 1001) and friendship(1001, 1003) look up different
     * entries.
     */
    private int friendship(int from, int to) throws Exception {
        for (int i = 0; i < mServer.state.getJSONArray("friendships").length(); i++) {
            JSONObject f = mServer.state.getJSONArray("friendships").getJSONObject(i);
            if (f.getInt("from") == from && f.getInt("to") == to) {
                return f.getString("state").equals("friend") ? 2 : 1;
            }
        }
        return 0;
    }

    /** Clicks the row's button; the row shows the spinner, then the message image when answered. */
    private void act(int yoinkId, int button, int messageImage) throws Exception {
        // The spinner is checked straight after the click, before the looper runs, which shows the
        // request is still pending. waitFor then runs it until the message image shows, and the
        // image's resource id tells the outcome.
        FriendRowView row = row(yoinkId);
        row.findViewById(button).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.pb_loading).getVisibility());
        ImageView message = (ImageView) row.findViewById(R.id.iv_message);
        Host.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.pb_loading).getVisibility());
        assertEquals(messageImage, shadowOf(message.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void suggestedListsOthersAndAddSendsARequest() throws Exception {
        // Seen as token-1002, player 1003 is the only suggestion, and Add creates a 1002→1003
        // record in state requested.
        start("token-1002", "suggested");
        assertEquals("1", text(R.id.tv_friends_num));
        assertEquals("0", text(R.id.tv_pending_num));
        assertEquals("Shambler", names());
        act(1003, R.id.btn_add, R.drawable.fm_suggested_text_sent);
        assertEquals(1, friendship(1002, 1003));
        // Changing photo2 on the server before switching tabs checks that the friends reload
        // fetches fresh data and turns the file name into the server's file URL.
        mServer.state.getJSONArray("players").getJSONObject(0).put("photo2", "photo_1004.png");
        mActivity.findViewById(R.id.tab_friends).performClick();
        Host.waitFor(() -> "Ghoul".equals(names()));
        assertEquals("2", text(R.id.tv_friends_num_selected));
        assertEquals(mServer.fileUrl("photo_1004.png"), row(1001).getFriend().getPhotoUrl2());
    }

    @Test
    public void approvingMakesAFriendAndRejectingRemovesTheRequest() throws Exception {
        // Two incoming requests, 1003 and the added 1005: the pending count drops from 2 to 1 to 0
        // as each is answered, and approving also raises the friends count to 2.
        start("token-1001", "pending_request", "1005", "Rotter", "from");
        assertEquals("2", text(R.id.tv_pending_num_selected));
        assertEquals("Rotter Shambler", names());
        act(1003, R.id.btn_approve, R.drawable.fm_pending_text_approved);
        assertEquals(2, friendship(1003, 1001));
        assertEquals("1", text(R.id.tv_pending_num_selected));
        assertEquals("2", text(R.id.tv_friends_num));
        act(1005, R.id.btn_reject, R.drawable.fm_pending_text_declined);
        assertEquals(0, friendship(1005, 1001));
        assertEquals("0", text(R.id.tv_pending_num_selected));
    }

    @Test
    public void aRequestTheServerRefusesShowsFailed() throws Exception {
        start("token-1001", "pending_request");
        // Changing the token on the server after the load makes the next call refused, so the row
        // shows the failed image rather than declined.
        mServer.state.getJSONArray("players").getJSONObject(0).put("yoink_token", "expired");
        act(1003, R.id.btn_reject, R.drawable.fm_pending_text_failed);
    }

    @Test
    public void approveAllAsksFirstThenApprovesEveryRequestStillWaiting() throws Exception {
        start("token-1001", "pending_request", "1005", "Rotter", "from");
        act(1005, R.id.btn_approve, R.drawable.fm_pending_text_approved);
        mActivity.findViewById(R.id.btn_approve_all).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing No leaves 1003's request at 1. Choosing Yes then approves it, and 1005's
        // earlier approval stays at 2.
        dialog.findViewById(R.id.btn_no).performClick();
        assertEquals(1, friendship(1003, 1001));
        mActivity.findViewById(R.id.btn_approve_all).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The approve-all path ends with the message view shown, while the activity stays open and
        // the button stays enabled.
        Host.waitFor(() -> mActivity.findViewById(R.id.tv_error_message).getVisibility() == View.VISIBLE);
        assertEquals(2, friendship(1005, 1001));
        assertEquals(2, friendship(1003, 1001));
        assertFalse(mActivity.isFinishing());
        assertTrue(mActivity.findViewById(R.id.btn_approve_all).isEnabled());
    }

    @Test
    public void friendsSortAndIncludeOutgoingRequests() throws Exception {
        // The friends count of 3 includes Carl's outgoing request, but only two names are listed
        // until the checkbox adds outgoing requests.
        start("token-1001", "friend", "1005", "Abe", "friend", "1006", "Carl", "to");
        assertEquals("3", text(R.id.tv_friends_num_selected));
        assertEquals("Abe Brains", names());
        mActivity.<android.widget.CheckBox>findViewById(R.id.cb_with_pending).setChecked(true);
        assertEquals("Abe Brains Carl", names());
        ExpandableListView sort = mActivity.findViewById(R.id.spn_sort_type);
        // Expanding group 0 and clicking position 2 picks the third sort option, which moves
        // Brains ahead of Abe.
        sort.expandGroup(0);
        sort.performItemClick(null, 2, 0);
        assertEquals("Brains Abe Carl", names());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndItsDismissalCloses() throws Exception {
        // An unknown token makes the first load fail. start returns once the error appears, and
        // Done closes the activity after the looper idles.
        start("no-such-token", "suggested");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(R.drawable.error_msg_server, shadowOf(((ImageView) dialog.findViewById(R.id.iv_message))
                .getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.btn_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.isFinishing());
    }
}
