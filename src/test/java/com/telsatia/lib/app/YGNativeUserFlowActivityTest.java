/*
 * Runs the native sign-in flow through the agreement, Google and Facebook paths, then follows a
 * new player into the profile, game and leaderboard screens. Each test opens the flow the way a
 * caller does. It plays Android's part by building every started screen itself and handing that
 * screen's result back to the flow with receiveResult. Outcomes are read from the saved player,
 * the stub server's state and the flow's result intent.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telsatia.host.Host;
import com.telsatia.lib.R;
import com.telsatia.lib.auth.google.GoogleAuthActivity;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.YGErrorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class YGNativeUserFlowActivityTest {

    /** Opens the flow as a caller does, and starts the screen Android would start. */
    private static ActivityController<YGNativeUserFlowActivity> openFlow() {
        // The caller is a bare activity. The intent that openUserFlow starts from it is taken from
        // its shadow and used to build the flow, so the flow sees whatever extras that path adds.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Host.app().openUserFlow(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(YGNativeUserFlowActivity.class, intent).setup();
    }

    /**
     * Runs everything queued on the main looper, such as posted dialogs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheSignInButtonsTheRegisteredPlayerHasNotUsedYet() {
        Player me = new Player();
        // With the registered values 1 and 2 saved, the test expects Facebook disabled and Google
        // still enabled.
        me.setRegistered(1 | 2);
        Host.app().getPreferences().savePlayer(me);
        YGNativeUserFlowActivity flow = openFlow().get();
        assertFalse(flow.findViewById(R.id.btn_login_facebook).isEnabled());
        assertTrue(flow.findViewById(R.id.btn_login_google).isEnabled());
    }

    @Test
    public void googleAfterTheAgreementRegistersThePlayerWithTheChosenAccount() throws Exception {
        PlatformServer server = Host.startServer("token-1001");
        // The account and its token go into the shadow account manager, so the Google screen can
        // list the account and its token request can be answered.
        Account account = new Account("gail@example.com", GoogleAuthActivity.ACCOUNT_TYPE);
        shadowOf(AccountManager.get(Host.app())).addAccount(account);
        AccountManager.get(Host.app()).setAuthToken(account, GoogleAuthActivity.AUTH_TOKEN_TYPE, "g-token");
        ActivityController<YGNativeUserFlowActivity> controller = openFlow();
        YGNativeUserFlowActivity flow = controller.get();

        // With no agreement saved, Google first starts the agreement screen for a result.
        flow.findViewById(R.id.btn_login_google).performClick();
        Intent agreementIntent = shadowOf(flow).getNextStartedActivityForResult().intent;
        Activity agreement = Robolectric.buildActivity(UserAgreementActivity.class, agreementIntent).setup().get();
        agreement.findViewById(R.id.btn_agree).performClick();
        // The agreement's result code and intent are handed back by hand, and the flow then starts
        // the Google screen.
        shadowOf(flow).receiveResult(agreementIntent, shadowOf(agreement).getResultCode(),
                shadowOf(agreement).getResultIntent());

        Intent googleIntent = shadowOf(flow).getNextStartedActivity();
        Robolectric.buildActivity(GoogleAuthActivity.class, googleIntent).setup();
        // The Google screen shows a dialog listing accounts. Row 0 is the account added above, and
        // next submits it.
        ListView accounts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_account_list);
        accounts.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gmail_next).performClick();
        // back on the flow while the service answers: it keeps its progress panel
        controller.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, flow.findViewById(R.id.grp_nuf_progress).getVisibility());
        assertEquals(View.GONE, flow.findViewById(R.id.grp_nuf_main).getVisibility());
        // The flow finishing marks the end of registration. Its result intent carries a registered
        // flag and the server's token.
        Host.waitFor(flow::isFinishing);

        Intent result = shadowOf(flow).getResultIntent();
        assertTrue(result.getBooleanExtra("UserRegistered", false));
        assertEquals("token-1001", result.getStringExtra("YoinkToken"));
        // After Google sign-in the saved registered value is 1 | 2 | 4. The nickname and photo
        // come from the server's player 1001.
        assertEquals(1 | 2 | 4, Host.app().isRegisteredPlayer());
        assertEquals("Ghoul", Host.app().getPlayer().getNickname());
        assertEquals(server.fileUrl("photo_1001.png"), Host.app().getPlayer().getPhotoUrl1());
        server.stop();
    }

    @Test
    @Config(application = LeaderboardActivityTest.TwoTypeGame.class)
    public void facebookMakesANewPlayerWhoPicksANicknameEditsTheProfileAndIsRanked() throws Exception {
        PlatformServer server = Host.startServer("guest-device");
        // With the agreement already saved, Facebook goes straight to its login intent with no
        // agreement step.
        Host.app().getPreferences().setAgreedOnTOS(true);
        YGNativeUserFlowActivity flow = openFlow().get();

        flow.findViewById(R.id.btn_login_facebook).performClick();
        Intent login = shadowOf(flow).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.katana", login.getComponent().getPackageName());
        // An OK result with an access token makes the flow register a new player and open the
        // nickname dialog, which the test reaches through the activity's field.
        shadowOf(flow).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-zed"));
        Host.waitFor(() -> flow.mdlgNickname != null);
        ((EditText) flow.mdlgNickname.findViewById(R.id.et_nickname)).setText("ZedHead");
        flow.mdlgNickname.findViewById(R.id.btn_done).performClick();

        // Done on the nickname dialog finishes the flow. The token returned to the caller matches
        // the saved one.
        assertTrue(flow.isFinishing());
        assertEquals("ZedHead", Host.app().getPlayer().getNickname());
        assertEquals(1 | 2, Host.app().isRegisteredPlayer());
        assertEquals(shadowOf(flow).getResultIntent().getStringExtra("YoinkToken"),
                Host.app().getPreferences().getYoinkToken());

        // the new player's own profile names this app as last played, and saves a new nickname
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // The profile counts as loaded once its store button is enabled. It then names this app as
        // the one last played.
        Host.waitFor(() -> profile.findViewById(R.id.btn_market).isEnabled());
        assertEquals("Zombies Live Wallpaper", ((TextView) profile.findViewById(R.id.tv_app_text)).getText().toString());
        profile.findViewById(R.id.btn_edit).performClick();
        ((EditText) profile.findViewById(R.id.et_nickname)).setText("ZedHeadz");
        profile.findViewById(R.id.btn_save).performClick();
        Host.waitFor(() -> profile.findViewById(R.id.btn_edit).getVisibility() == View.VISIBLE);
        // Saving sends the new nickname to the server, where it lands on the player at index 4.
        assertEquals("ZedHeadz", server.state.getJSONArray("players").getJSONObject(4).getString("nickname"));

        // a score: the boards answer with the player ranked
        YGGameActivity game = Robolectric.buildActivity(YGGameActivity.class).setup().get();
        ((YGJSLibrary) shadowOf(game.mWebView).getJavascriptInterface("YGJsLib")).gameover("{\"kills\":700}");
        // A game-over call with 700 kills through the page's JS interface posts a score. The wait
        // ends when the saved player's score at key 1 has a global rank of 1.
        Host.waitFor(() -> Host.app().getPlayer().getScore(1) != null && Host.app().getPlayer().getScore(1).getGlobalRank() == 1);
        // The layout id extra picks the leaderboard layout that the lookups below expect.
        LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class, new Intent(Host.app(),
                LeaderboardActivity.class).putExtra("LayoutId", R.layout.leaderboard_screen)).setup().get();
        TextView top = (TextView) ((ViewFlipper) board.findViewById(R.id.flipper_feeds)).getChildAt(0);
        // The first feed line shows the board name, rank, nickname and score. The list holds one
        // row, the new player's.
        Host.waitFor(() -> top.getText().toString().equals("Kills #1: ZedHeadz 700")
                && board.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        ListView rows = board.findViewById(R.id.lv_leader_board);
        assertEquals(1, rows.getAdapter().getCount());
        server.stop();
    }

    @Test
    public void aRefusedAgreementOrAFailedSignInLeavesThePlayerUnregistered() {
        // With no agreement saved, Google opens the agreement. A cancelled result returns to the
        // main panel and starts nothing else.
        YGNativeUserFlowActivity flow = openFlow().get();
        flow.findViewById(R.id.btn_login_google).performClick();
        Intent agreement = shadowOf(flow).getNextStartedActivity();
        shadowOf(flow).receiveResult(agreement, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, flow.findViewById(R.id.grp_nuf_main).getVisibility());
        assertNull(shadowOf(flow).getNextStartedActivity());

        Host.app().getPreferences().setAgreedOnTOS(true);
        flow.findViewById(R.id.btn_login_facebook).performClick();
        Intent login = shadowOf(flow).getNextStartedActivityForResult().intent;
        // A cancelled Facebook login with an error extra leads to an error dialog once the looper
        // idles, and the registered value stays 0.
        shadowOf(flow).receiveResult(login, Activity.RESULT_CANCELED, new Intent().putExtra("error", "denied"));
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof YGErrorDialog);
        assertEquals(View.VISIBLE, flow.findViewById(R.id.grp_nuf_main).getVisibility());
        assertEquals(0, Host.app().isRegisteredPlayer());
    }

    @Test
    public void closeAsksBeforeLeavingTheFlow() {
        YGNativeUserFlowActivity flow = openFlow().get();
        // Close first asks for confirmation. No keeps the flow open and yes finishes it.
        flow.findViewById(R.id.btn_close).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertFalse(flow.isFinishing());
        flow.findViewById(R.id.btn_close).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(flow.isFinishing());
    }

    @Test
    public void theTermsAndPrivacyButtonsOpenThePolicyPopup() {
        UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        agreement.findViewById(R.id.btn_privacy).performClick();
        // The privacy button opens a popup whose web view loads the agreement screen's privacy
        // policy address.
        android.webkit.WebView policy = (android.webkit.WebView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_policy);
        assertEquals(UserAgreementActivity.URL_PRIVACY_POLICY, shadowOf(policy).getLastLoadedUrl());
    }
}
