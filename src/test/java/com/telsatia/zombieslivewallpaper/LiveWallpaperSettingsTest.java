/*
 * Tests the wallpaper's settings screen: its four preferences and their defaults, and how changes
 * made on the screen reach a running wallpaper. It also tests the more-live-wallpapers dialog,
 * which shows a progress group, fills a list of apps from the stub server and opens the tapped
 * app's link. Preferences are clicked by list position: 1 to 3 are the zoom, counter and vibration
 * checkboxes, and 4 opens the dialog. The last test points the service at a port where nothing
 * listens, to check that the dialog still opens and stays empty.
 */
package com.telsatia.zombieslivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.host.Host;
import com.telsatia.host.WallpaperHost;
import com.telsatia.lib.manager.YGLogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperSettingsTest {

    /**
     * Clicks position 4 and returns the dialog of the more_live_wallpapers preference. It checks
     * that the dialog shows with its progress group visible while the list loads.
     */
    private static Dialog openMoreLiveWallpapers(LiveWallpaperSettings settings) {
        ListView list = settings.getListView();
        list.performItemClick(null, 4, 4);
        Dialog dialog = ((DialogPreference) settings.findPreference("more_live_wallpapers"))
                .getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.grp_progress).getVisibility());
        return dialog;
    }

    @Test
    public void opensWithTheFourSettingsAtTheirDefaults() {
        LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
        ListPreference count = (ListPreference) settings.findPreference("sprite_count");
        assertEquals("10", count.getValue());
        assertEquals("10 zombies", count.getEntry());
        // Every offered count parses as a whole number of at least 1.
        for (CharSequence value : count.getEntryValues()) {
            assertTrue(Integer.parseInt(value.toString()) >= 1);
        }
        assertFalse(((CheckBoxPreference) settings.findPreference("zoom_camera")).isChecked());
        assertTrue(((CheckBoxPreference) settings.findPreference("show_hud")).isChecked());
        assertTrue(((CheckBoxPreference) settings.findPreference("enable_vibration")).isChecked());
        // Opening the screen stores the default count in the file named by
        // LiveWallpaperService.SHARED_PREFS_NAME, not only on the screen.
        SharedPreferences prefs = settings.getSharedPreferences(
                LiveWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals("10", prefs.getString("sprite_count", null));
    }

    @Test
    public void settingsChangedOnTheScreenReachTheRunningWallpaper() throws Exception {
        PlatformServer server = Host.startServer("token-1001");
        WallpaperHost wallpaper = new WallpaperHost();
        LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
        ListView list = settings.getListView();
        // The list's choice dialog is Android's; its outcome is the preference's new value.
        ((ListPreference) settings.findPreference("sprite_count")).setValue("5");
        // Each click toggles one checkbox from its default, so zoom goes on and the counter and
        // vibration go off.
        for (int i = 1; i <= 3; i++) {
            list.performItemClick(null, i, i); // zoom in, counter off, vibration off
        }
        // The running wallpaper picks up every change: 5 zombies, a screen-wide camera, no HUD and
        // no vibration on a tap.
        wallpaper.awaitZombies(5);
        assertEquals(WallpaperHost.width(), wallpaper.camera().getWidth(), 1);
        assertFalse(wallpaper.hud().isVisible());
        float[] p = wallpaper.touchPoint(wallpaper.zombie(0));
        wallpaper.tapScene(p[0], p[1]);
        assertNull(shadowOf((Vibrator) wallpaper.service.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        server.stop();
    }

    @Test
    public void moreLiveWallpapersListsTheLiveWallpapersAndRunsTheTappedOnesAction() throws Exception {
        PlatformServer server = Host.startServer("token-1001");
        LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
        Dialog dialog = openMoreLiveWallpapers(settings);
        ListView apps = (ListView) dialog.findViewById(R.id.gv_app_icons);
        // The list is filled in the background. Once it has an adapter, the progress group is
        // hidden.
        Host.waitFor(() -> apps.getAdapter() != null);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.grp_progress).getVisibility());
        assertEquals(2, apps.getAdapter().getCount()); // not the "games" category's app

        View row = apps.getAdapter().getView(0, null, apps);
        TextView description = (TextView) row.findViewById(R.id.tv_description);
        ImageView icon = (ImageView) row.findViewById(R.id.iv_main_image);
        // Each row's description and icon arrive separately, so the test waits for both. The
        // served description keeps its leading space.
        Host.waitFor(() -> description.length() > 0
                && icon.getDrawable() instanceof BitmapDrawable);
        assertEquals("Aquarium Live Wallpaper", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(" Fish swim across your home screen.", description.getText().toString());

        // Tapping the first row starts a view intent for that app's market page. The second row
        // carries a web link instead.
        apps.performItemClick(row, 0, 0);
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.telsatia.aquariumlivewallpaper", market.getDataString());
        apps.performItemClick(null, 1, 1);
        assertEquals("https://games.example/fireflies", shadowOf(settings).getNextStartedActivity().getDataString());

        // After the logs are posted, the click on the second row shows up as a tag ending in its
        // name, next to the tag for opening the dialog.
        YGLogManager.getInstance().postLogs();
        Host.waitFor(() -> server.logs().contains("\"zombieslivewallpaper.getit.click.Fireflies\""));
        assertTrue(server.logs().contains("\"zombieslivewallpaper.morelivewallpapers\""));
        server.stop();
    }

    @Test
    public void moreLiveWallpapersOpensWithoutTheService() throws Exception {
        // Host localhost, port 1 and no SSL send the service's request where nothing answers.
        Host.app().getPreferences().setServiceHostname("localhost");
        Host.app().getPreferences().setServicePort(1);
        Host.app().getPreferences().enableSSL(false);
        LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
        Dialog dialog = openMoreLiveWallpapers(settings);
        // About half a second of running the main looper gives the failed request time to finish.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The dialog stays open and no adapter is set, so a failed load leaves the list empty.
        assertTrue(dialog.isShowing());
        assertNull(((ListView) dialog.findViewById(R.id.gv_app_icons)).getAdapter());
    }
}
