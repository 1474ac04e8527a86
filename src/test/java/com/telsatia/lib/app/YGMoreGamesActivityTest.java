/*
 * Checks the more-games screen against the stub server: category tabs, icon grids, the detail
 * panel of a picked app, the category cache and the error dialog. Tests build the screen through a
 * controller so one test can destroy a screen and then open another that has to use the cache.
 * waitForTab is the sync point used before any grid child is touched. Robolectric gives each test
 * fresh preferences, so the cache test's entries do not reach the no-cache test.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsatia.host.Host;
import com.telsatia.lib.R;
import com.telsatia.lib.utils.JSONCacheUtil;
import com.telsatia.lib.widget.MoreGamesTabSlider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class YGMoreGamesActivityTest {

    /**
     * Returns the controller rather than the activity, so a test can pause, stop and destroy the
     * screen before opening the next one.
     */
    private static ActivityController<YGMoreGamesActivity> open() {
        return Robolectric.buildActivity(YGMoreGamesActivity.class).setup();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits for the screen to show the tab with that caption and that many icons. */
    private static GridView waitForTab(YGMoreGamesActivity screen, String caption, int icons) throws Exception {
        // Both counts must match. The adapter count shows the tab's data arrived, and the child
        // count shows the grid laid out that many rows, so getChildAt then returns a view for each
        // icon.
        MoreGamesTabSlider tabs = (MoreGamesTabSlider) screen.findViewById(R.id.gal_tabs);
        GridView grid = (GridView) screen.findViewById(R.id.gv_app_icons);
        Host.waitFor(() -> tabs.getSelectedView() != null && grid.getAdapter() != null
                && caption.equals(text(tabs.getSelectedView(), R.id.tv_tab_caption))
                && grid.getAdapter().getCount() == icons && grid.getChildCount() == icons);
        return grid;
    }

    /**
     * Returns false when no drawable is set yet, so a waiting loop can call it before the image
     * arrives.
     */
    private static boolean fromResource(ImageView view, int resId) {
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == resId;
    }

    @Test
    public void tabsShowTheServersCategoriesAndTheArrowsSwitchThemWithTheirIcons() throws Exception {
        // The stub server's app lists give two categories: the first with one game and the second
        // with two live wallpapers.
        PlatformServer server = Host.startServer("token-1001");
        YGMoreGamesActivity screen = open().get();
        GridView grid = waitForTab(screen, "Games", 1);
        assertEquals(2, ((MoreGamesTabSlider) screen.findViewById(R.id.gal_tabs)).getCount());
        assertEquals("Zombie Run", text(grid.getChildAt(0), R.id.tv_caption));
        ImageView icon = (ImageView) grid.getChildAt(0).findViewById(R.id.iv_image);
        // The icon first shows the loading drawable. The wait ends when a different picture
        // replaces it.
        Host.waitFor(() -> icon.getDrawable() != null && !fromResource(icon, R.drawable.mg_icon_loading));

        screen.findViewById(R.id.btn_right).performClick();
        grid = waitForTab(screen, "Live wallpapers", 2);
        assertEquals("Fireflies Live Wallpaper", text(grid.getChildAt(1), R.id.tv_caption));
        screen.findViewById(R.id.btn_right).performClick(); // wraps to the first
        waitForTab(screen, "Games", 1);
        screen.findViewById(R.id.btn_left).performClick(); // wraps to the last
        waitForTab(screen, "Live wallpapers", 2);

        View close = screen.findViewById(R.id.btn_close);
        // The test waits for close to be both enabled and visible before clicking it.
        Host.waitFor(() -> close.isEnabled() && close.getVisibility() == View.VISIBLE);
        close.performClick();
        assertTrue(screen.isFinishing());
        server.stop();
    }

    @Test
    public void aChosenIconShowsItsPictureAndDescriptionAndGetItRunsItsAction() throws Exception {
        PlatformServer server = Host.startServer("token-1001");
        YGMoreGamesActivity screen = open().get();
        waitForTab(screen, "Games", 1);
        screen.findViewById(R.id.btn_right).performClick();
        GridView grid = waitForTab(screen, "Live wallpapers", 2);

        // Clicks the second icon with position and id 1. The clicked cell then turns checked.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertTrue(((Checkable) grid.getChildAt(1)).isChecked());
        ImageView picture = (ImageView) screen.findViewById(R.id.iv_main_image);
        TextView description = (TextView) screen.findViewById(R.id.tv_description);
        Host.waitFor(() -> description.getText().toString().startsWith("Fireflies light up your screen")
                && picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 40); // market_fireflies.png
        Thread.sleep(300); // the first app's text, asked for on the tab switch, must not replace it
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(description.getText().toString().startsWith("Fireflies light up your screen"));
        // Once the description is shown, its progress panel is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.grp_progress_desc).getVisibility());

        screen.findViewById(R.id.btn_getit).performClick();
        // Get it opens the app's link as the data of the started intent.
        assertEquals("https://games.example/fireflies",
                shadowOf(screen).getNextStartedActivity().getDataString());
        server.stop();
    }

    @Test
    public void categoriesComeFromTheCacheWithinItsLifeAndAnExpiredOneServesWhenTheServiceIsDown() throws Exception {
        PlatformServer server = Host.startServer("token-1001");
        ActivityController<YGMoreGamesActivity> first = open();
        waitForTab(first.get(), "Games", 1);
        // Tearing down the first screen leaves its fetched categories in the preferences cache.
        first.pause().stop().destroy();

        // Drops the server's only game, so a screen that still shows one game must have read the
        // cache.
        server.state.getJSONObject("app_lists").getJSONArray("more_games").remove(0);
        ActivityController<YGMoreGamesActivity> second = open();
        waitForTab(second.get(), "Games", 1); // the cached list, not the server's
        second.pause().stop().destroy();

        // Each cache entry is a JSON string holding a time field. Setting that field to 0 ages
        // every entry past its life without touching the data.
        SharedPreferences cache = Host.app().getSharedPreferences(JSONCacheUtil.PREFS_NAME, 0);
        for (String key : cache.getAll().keySet()) {
            String aged = new JSONObject(cache.getString(key, null)).put("time", 0L).toString();
            cache.edit().putString(key, aged).commit();
        }
        // With the server down and only expired entries, the screen shows the error dialog but
        // still fills its tabs from the cache.
        server.stop();
        YGMoreGamesActivity third = open().get();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        waitForTab(third, "Games", 1);
        Dialog error = ShadowDialog.getLatestDialog();
        // Dismissing the dialog here closes only the dialog, and the screen stays open.
        error.findViewById(R.id.btn_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(error.isShowing());
        assertFalse(third.isFinishing());
    }

    @Test
    public void withTheServiceDownAndNoCacheTheErrorDialogsDismissalClosesTheScreen() throws Exception {
        // Starting and then stopping the server at once leaves nothing to answer, and this test
        // starts with no cache.
        Host.startServer("token-1001").stop();
        YGMoreGamesActivity screen = open().get();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog error = ShadowDialog.getLatestDialog();
        // The error dialog shows the connection-error image.
        assertTrue(fromResource((ImageView) error.findViewById(R.id.iv_message), R.drawable.error_msg_connection));
        assertFalse(screen.isFinishing());
        // With nothing to show, dismissing the dialog closes the screen as well.
        error.findViewById(R.id.btn_done).performClick();
        Host.waitFor(screen::isFinishing);
    }
}
