/*
 * Checks the main menu for a registered player, a guest, and a player whose service cannot be
 * reached. Each test saves a player with a chosen registered value before building the menu. It
 * then clicks the menu's buttons and reads the intents the menu starts from the activity's shadow,
 * in the order they were started.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telsatia.host.Host;
import com.telsatia.lib.R;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.YGGalleryIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class YGMainMenuActivityTest {

    /**
     * Started before each test and stopped after it. The network-error test stops it early, before
     * the menu opens.
     */
    private PlatformServer mServer;

    @Before
    public void start() throws Exception {
        mServer = Host.startServer("token-1001");
    }

    @After
    public void stop() {
        mServer.stop();
    }

    /**
     * Saves player 1001, nicknamed Ghoul, with the given registered value before the menu is
     * built, so the menu sets up with this player. A value of 1 gives the registered view and 0
     * the guest view in the tests below.
     */
    private YGMainMenuActivity open(int registered) {
        Player me = new Player();
        me.setYoinkId(1001);
        me.setNickname("Ghoul");
        me.setRegistered(registered);
        Host.app().getPreferences().savePlayer(me);
        return Robolectric.buildActivity(YGMainMenuActivity.class).setup().get();
    }

    /**
     * Consumes the next started intent and returns the class name of its target.
     */
    private static String started(ShadowActivity menu) {
        return menu.getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aRegisteredPlayerSeesTheFeaturedGamesAndOpensProfileAndFriends() throws Exception {
        YGMainMenuActivity menu = open(1);
        View go = menu.findViewById(R.id.btn_go_button);
        // The test waits for the go button to be enabled. It then expects five indicator children,
        // one for each featured game.
        Host.waitFor(() -> go.isEnabled());
        assertEquals(5, ((YGGalleryIndicator) menu.findViewById(R.id.gal_indicator)).getChildCount());
        assertTrue(ShadowDialog.getLatestDialog() instanceof FeedOverlay);
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.grp_join_wrapper).getVisibility());
        ShadowActivity shadow = shadowOf(menu);

        go.performClick(); // the first featured game is in the store
        assertEquals("market://details?id=com.telsatia.zombierun",
                shadow.getNextStartedActivity().getDataString());
        menu.findViewById(R.id.btn_profile).performClick();
        assertEquals(UserProfileActivity.class.getName(), started(shadow));
        menu.findViewById(R.id.btn_friend_list).performClick();
        // Peeking leaves the intent queued, so the next line still consumes it while this copy is
        // checked for the default list type.
        Intent friends = shadow.peekNextStartedActivity();
        assertEquals(FriendsManagerActivity.class.getName(), started(shadow));
        assertEquals("suggested", friends.getStringExtra("DefaultListType"));
    }

    @Test
    public void anUnregisteredPlayerJoinsAndSendsFeedback() {
        YGMainMenuActivity menu = open(0);
        assertFalse(menu.findViewById(R.id.btn_profile).isEnabled());
        assertFalse(menu.findViewById(R.id.btn_friend_list).isEnabled());
        View join = menu.findViewById(R.id.btn_join);
        assertEquals(View.VISIBLE, join.getVisibility());
        ShadowActivity shadow = shadowOf(menu);

        join.performClick();
        // Join starts the user flow for a result with request code 102.
        ShadowActivity.IntentForResult signUp = shadow.getNextStartedActivityForResult();
        assertEquals(YGNativeUserFlowActivity.class.getName(), signUp.intent.getComponent().getClassName());
        assertEquals(102, signUp.requestCode);
        menu.findViewById(R.id.btn_feedback).performClick();
        // Feedback opens a mail intent whose subject carries the saved nickname.
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@telsatia.example", mail.getDataString());
        assertEquals("Feedback from Ghoul", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theNetworkErrorShowsWhenTheServiceIsAway() throws Exception {
        // The server is stopped before the menu opens, so the menu's loads fail. The test then
        // expects the error image to show and the go button to stay disabled.
        mServer.stop();
        YGMainMenuActivity menu = open(1);
        View error = menu.findViewById(R.id.iv_network_error);
        Host.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertFalse(menu.findViewById(R.id.btn_go_button).isEnabled());
    }
}
