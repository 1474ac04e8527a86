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

import com.telsatia.host.Host;
import com.telsatia.lib.R;
import com.telsatia.lib.auth.google.GoogleAuthActivity;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.YGErrorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class YGNativeUserFlowActivityTest {

    /** Opens the flow as a caller does, and starts the screen Android would start. */
    private static YGNativeUserFlowActivity openFlow() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Host.app().openUserFlow(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(YGNativeUserFlowActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheSignInButtonsTheRegisteredPlayerHasNotUsedYet() {
        Player me = new Player();
        me.setRegistered(1 | 2);
        Host.app().getPreferences().savePlayer(me);
        YGNativeUserFlowActivity flow = openFlow();
        assertFalse(flow.findViewById(R.id.btn_login_facebook).isEnabled());
        assertTrue(flow.findViewById(R.id.btn_login_google).isEnabled());
    }

    @Test
    public void googleAfterTheAgreementRegistersThePlayerWithTheChosenAccount() throws Exception {
        PlatformServer server = Host.startServer("token-1001");
        Account account = new Account("gail@example.com", GoogleAuthActivity.ACCOUNT_TYPE);
        shadowOf(AccountManager.get(Host.app())).addAccount(account);
        AccountManager.get(Host.app()).setAuthToken(account, GoogleAuthActivity.AUTH_TOKEN_TYPE, "g-token");
        YGNativeUserFlowActivity flow = openFlow();

        flow.findViewById(R.id.btn_login_google).performClick();
        Intent agreementIntent = shadowOf(flow).getNextStartedActivityForResult().intent;
        Activity agreement = Robolectric.buildActivity(UserAgreementActivity.class, agreementIntent).setup().get();
        agreement.findViewById(R.id.btn_agree).performClick();
        shadowOf(flow).receiveResult(agreementIntent, shadowOf(agreement).getResultCode(),
                shadowOf(agreement).getResultIntent());

        Intent googleIntent = shadowOf(flow).getNextStartedActivity();
        Robolectric.buildActivity(GoogleAuthActivity.class, googleIntent).setup();
        ListView accounts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_account_list);
        accounts.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gmail_next).performClick();
        Host.waitFor(flow::isFinishing);

        Intent result = shadowOf(flow).getResultIntent();
        assertTrue(result.getBooleanExtra("UserRegistered", false));
        assertEquals("token-1001", result.getStringExtra("YoinkToken"));
        assertEquals(1 | 2 | 4, Host.app().isRegisteredPlayer());
        assertEquals("Ghoul", Host.app().getPlayer().getNickname());
        assertEquals(server.fileUrl("photo_1001.png"), Host.app().getPlayer().getPhotoUrl1());
        server.stop();
    }

    @Test
    public void facebookMakesANewPlayerWhoPicksANickname() throws Exception {
        PlatformServer server = Host.startServer("guest-device");
        Host.app().getPreferences().setAgreedOnTOS(true);
        YGNativeUserFlowActivity flow = openFlow();

        flow.findViewById(R.id.btn_login_facebook).performClick();
        Intent login = shadowOf(flow).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.katana", login.getComponent().getPackageName());
        shadowOf(flow).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-zed"));
        Host.waitFor(() -> flow.mdlgNickname != null);
        ((EditText) flow.mdlgNickname.findViewById(R.id.et_nickname)).setText("ZedHead");
        flow.mdlgNickname.findViewById(R.id.btn_done).performClick();

        assertTrue(flow.isFinishing());
        assertEquals("ZedHead", Host.app().getPlayer().getNickname());
        assertEquals(1 | 2, Host.app().isRegisteredPlayer());
        assertEquals(shadowOf(flow).getResultIntent().getStringExtra("YoinkToken"),
                Host.app().getPreferences().getYoinkToken());
        server.stop();
    }

    @Test
    public void aRefusedAgreementOrAFailedSignInLeavesThePlayerUnregistered() {
        YGNativeUserFlowActivity flow = openFlow();
        flow.findViewById(R.id.btn_login_google).performClick();
        Intent agreement = shadowOf(flow).getNextStartedActivity();
        shadowOf(flow).receiveResult(agreement, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, flow.findViewById(R.id.grp_nuf_main).getVisibility());
        assertNull(shadowOf(flow).getNextStartedActivity());

        Host.app().getPreferences().setAgreedOnTOS(true);
        flow.findViewById(R.id.btn_login_facebook).performClick();
        Intent login = shadowOf(flow).getNextStartedActivityForResult().intent;
        shadowOf(flow).receiveResult(login, Activity.RESULT_CANCELED, new Intent().putExtra("error", "denied"));
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof YGErrorDialog);
        assertEquals(View.VISIBLE, flow.findViewById(R.id.grp_nuf_main).getVisibility());
        assertEquals(0, Host.app().isRegisteredPlayer());
    }

    @Test
    public void closeAsksBeforeLeavingTheFlow() {
        YGNativeUserFlowActivity flow = openFlow();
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
        android.webkit.WebView policy = (android.webkit.WebView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_policy);
        assertEquals(UserAgreementActivity.URL_PRIVACY_POLICY, shadowOf(policy).getLastLoadedUrl());
    }
}
