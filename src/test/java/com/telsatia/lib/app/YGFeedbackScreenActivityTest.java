/*
 * Tests for YGFeedbackScreenActivity, a web screen whose start page is nuf_registered/index.html
 * in the app's data directory. Without the file it shows a not-available alert and loads nothing.
 * With the file it loads that file URL and keeps a splash up until the page calls contentsLoaded
 * through its YGJsLib bridge, then finishes on contentsFinished. The service then logs
 * feedback.start and feedback.end, and two PF events are raised. Other tests cover mailto links,
 * app state shared between screens, and the back key.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.telsatia.host.Host;
import com.telsatia.lib.R;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.model.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class YGFeedbackScreenActivityTest {

    /** The contents' start page in the app's data directory. */
    private static File page() {
        return new File(Host.app().getApplicationInfo().dataDir, "nuf_registered/index.html");
    }

    @After
    public void removeContents() {
        // Deleting the page after each test keeps a later test from finding contents it did not
        // write.
        page().delete();
    }

    /** The page's side of the bridge: what the contents call as YGJsLib. */
    private static YGJSLibrary page(YGLocalWebActivity activity) {
        // The bridge object is the one the activity registered on its WebView under the name
        // YGJsLib.
        return (YGJSLibrary) shadowOf(activity.mWebView).getJavascriptInterface("YGJsLib");
    }

    @Test
    public void withNoContentsItSaysTheyAreNotAvailableAndOkCloses() {
        YGFeedbackScreenActivity activity = Robolectric.buildActivity(YGFeedbackScreenActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getText(R.string.nuf_not_available_text), shadowOf(alert).getMessage());
        // With no contents, nothing is loaded into the WebView.
        assertNull(shadowOf(activity.mWebView).getLastLoadedUrl());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK's handler runs on the main looper, so it is idled before checking that the screen
        // finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsItsContentsFromTheDataDirectoryAndClosesWhenTheyFinish() throws Exception {
        File page = page();
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html></html>".getBytes());
        PlatformServer server = Host.startServer("token-1001");
        ArrayList<Integer> events = new ArrayList<Integer>();
        // The listener records the event ids in the order they arrive.
        Host.app().getPFEventManager().addListener((source, id, data) -> events.add(id));
        ActivityController<YGFeedbackScreenActivity> controller =
                Robolectric.buildActivity(YGFeedbackScreenActivity.class).setup();
        YGFeedbackScreenActivity activity = controller.get();
        assertEquals("file://" + page, shadowOf(activity.mWebView).getLastLoadedUrl());
        View splash = activity.findViewById(R.id.grp_loading_splash);
        assertEquals(View.VISIBLE, splash.getVisibility());

        page(activity).contentsLoaded();
        // Bridge calls take effect on the main looper, so each is followed by an idle before its
        // effect is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, splash.getVisibility());
        page(activity).contentsFinished();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause();

        // The end entry is awaited after the pause, because the log reaches the server
        // asynchronously.
        Host.waitFor(() -> server.logs().contains("\"feedback.end\""));
        // The start entry carries the contents' directory name as detail and must come before the
        // end entry.
        int start = server.logs().indexOf("\"entry\":\"feedback.start\",\"detail\":\"nuf_registered\"");
        assertTrue(start >= 0 && start < server.logs().indexOf("\"feedback.end\""));
        // The ids arrive as 5 then 6.
        assertEquals("[5, 6]", events.toString());
        server.stop();
    }

    @Test
    public void aMailtoLinkOpensAnEmailWithTheSubjectAndAppInfo() {
        Player me = new Player();
        me.setNickname("Ghoul");
        // Only a nickname is saved, and it feeds the mail subject.
        Host.app().getPreferences().savePlayer(me);
        YGFeedbackScreenActivity activity = Robolectric.buildActivity(YGFeedbackScreenActivity.class).setup().get();
        // Calling the WebViewClient directly acts as if the page had followed a mailto link.
        shadowOf(activity.mWebView).getWebViewClient()
                .shouldOverrideUrlLoading(activity.mWebView, "mailto:help@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals("Feedback from Ghoul", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body carries the app's label and version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Zombies Live Wallpaper 1.0"));
    }

    @Test
    public void thePageKeepsItsAppStateForTheNextScreen() {
        YGFeedbackScreenActivity first = Robolectric.buildActivity(YGFeedbackScreenActivity.class).setup().get();
        // State set through one screen's bridge is read back through a second screen's bridge, so
        // it outlives the activity.
        page(first).setAppState("level", "3");
        // No registered player has been saved in this test.
        assertFalse(page(first).isRegisteredPlayer());
        YGFeedbackScreenActivity second = Robolectric.buildActivity(YGFeedbackScreenActivity.class).setup().get();
        assertEquals("3", page(second).getAppState("level"));
    }

    @Test
    public void theBackKeyClosesTheScreen() {
        YGFeedbackScreenActivity activity = Robolectric.buildActivity(YGFeedbackScreenActivity.class).setup().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
