/*
 * Exercises FeedOverlay on a plain Activity against a PlatformServer on localhost, with the saved
 * player record deciding what the overlay shows. Registered players get the feed rotator and list,
 * filled from the server's "feeds" state. Unregistered players get the ad panel. The tests cover
 * how feeds are shown and kept, the intent each feed row launches, and the paid-ads fallback when
 * there is no active network.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telsatia.host.Host;
import com.telsatia.lib.R;
import com.telsatia.lib.model.Player;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class FeedOverlayTest {

    private PlatformServer mServer;
    private Activity mGame;

    @Before
    public void start() throws Exception {
        // Each test gets a fresh server as player token-1001, and the @After method stops it even
        // when an assertion fails.
        mServer = Host.startServer("token-1001");
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        mServer.stop();
    }

    /**
     * The player is saved before the overlay is built because the overlay reads it to choose
     * between feeds and ads: 1 leads to the feed views and 0 to the ad panel.
     */
    private FeedOverlay open(int registered) {
        Player me = new Player();
        me.setYoinkId(1001);
        me.setRegistered(registered);
        Host.app().getPreferences().savePlayer(me);
        FeedOverlay overlay = new FeedOverlay(mGame);
        overlay.show();
        return overlay;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.tv_feed_message)).getText().toString();
    }

    @Test
    public void showsThePlayersFeedsExpandsAndHidesTheListAndKeepsThemForNextTime() throws Exception {
        // Adding one feed raises the rotator to five pages, and the assertions below show it at
        // index 0, ahead of the leaderboard feed.
        mServer.state.getJSONArray("feeds").put(new JSONObject().put("feed_id", 507).put("app_id", 7)
                .put("message", "The horde grows").put("photo", "photo_1003.png").put("time", 1700001000));
        FeedOverlay overlay = open(1);
        ViewFlipper rotator = (ViewFlipper) overlay.findViewById(R.id.flipper_feeds);
        // Feeds load asynchronously, so waitFor turns the main looper until all five pages are
        // built.
        Host.waitFor(() -> rotator.getChildCount() == 5);
        assertEquals("The horde grows", text(rotator.getChildAt(0)));
        assertEquals("Brains leads the Zombies kills board with 650", text(rotator.getChildAt(1)));

        View list = overlay.findViewById(R.id.grp_feed_list);
        // Expanding swaps the rotator for the list, which holds the same five feeds, and hiding
        // collapses the list again.
        overlay.findViewById(R.id.btn_expand_feeds).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.grp_feed_rotator).getVisibility());
        assertEquals(5, ((ListView) overlay.findViewById(R.id.lv_feeds)).getAdapter().getCount());
        overlay.findViewById(R.id.btn_hide_feeds).performClick();
        assertEquals(View.GONE, list.getVisibility());
        overlay.dismiss();

        mServer.stop(); // the next overlay shows the cached feeds at once
        FeedOverlay again = open(1);
        // No waitFor comes before this check, so the five pages must already be in place when
        // show() returns.
        assertEquals(5, ((ViewFlipper) again.findViewById(R.id.flipper_feeds)).getChildCount());
    }

    @Test
    public void aFeedClickOpensTheScreenItNames() throws Exception {
        FeedOverlay overlay = open(1);
        ListView list = (ListView) overlay.findViewById(R.id.lv_feeds);
        // With no feed added, the server returns four, and positions 0 to 3 are each checked below
        // against the screen and extras they launch.
        Host.waitFor(() -> list.getAdapter().getCount() == 4);
        ShadowActivity game = shadowOf(mGame);

        // A null view still reaches the list's item listener, and getNextStartedActivity consumes
        // each intent, so every check sees only the launch from the click just before it.
        list.performItemClick(null, 0, 0);
        Intent intent = game.getNextStartedActivity();
        assertEquals(LeaderboardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("LeaderboardType", 0));
        assertEquals(R.layout.leaderboard_screen, intent.getIntExtra("LayoutId", 0));
        list.performItemClick(null, 1, 0);
        intent = game.getNextStartedActivity();
        assertEquals(FriendsManagerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pending_request", intent.getStringExtra("DefaultListType"));
        list.performItemClick(null, 2, 0);
        intent = game.getNextStartedActivity();
        assertEquals(AppProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(11, intent.getIntExtra("AppId", 0));
        list.performItemClick(null, 3, 0); // a feed with no action
        assertNull(game.getNextStartedActivity());

        // The logo opens the main menu for a result, with request code 104, unlike the plain
        // starts above.
        overlay.findViewById(R.id.iv_main_menu_logo).performClick();
        ShadowActivity.IntentForResult menu = game.getNextStartedActivityForResult();
        assertEquals(YGMainMenuActivity.class.getName(), menu.intent.getComponent().getClassName());
        assertEquals(104, menu.requestCode);
    }

    @Test
    public void anUnregisteredPlayerSeesTheAdPanelOrThePaidAdsOffline() {
        FeedOverlay overlay = open(0);
        // Idling lets the overlay finish the work it posted on show before its visibilities are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, overlay.findViewById(R.id.grp_feed_rotator).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.grp_ads_rotator).getVisibility());
        // the zombies app has no ad unit id: the stand-in says why no ad came
        assertEquals("Invalid ad request.",
                ((TextView) overlay.findViewById(R.id.tv_ads_message)).getText().toString());
        assertEquals(View.GONE, overlay.findViewById(R.id.iv_paid_ads).getVisibility());

        // With no active network, calling switchFeedRotator again makes the paid-ads image visible
        // where it was gone before.
        shadowOf((ConnectivityManager) mGame.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        overlay.switchFeedRotator();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.iv_paid_ads).getVisibility());
    }
}
