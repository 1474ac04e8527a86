/*
 * Runs the zombie live wallpaper end to end against the stub platform server through
 * WallpaperHost, which drives the service's engine, advances time and taps or shakes the scene. A
 * fresh server and host are made before each test, and the server is stopped after it. The tests
 * cover the starting horde and its animation, explosions by tap and shake with the counter and
 * vibration they cause, settings changed while running, camera resizing, the start and stop logs,
 * and a notification service that posts only once.
 */
package com.telsatia.zombieslivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Vibrator;

import com.telsatia.host.Host;
import com.telsatia.host.WallpaperHost;
import com.telsatia.lib.service.YGNotificationService;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.TiledSprite;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {

    /**
     * Stub server started for each test. Its logs() text is where logged tags are looked for.
     */
    private PlatformServer mServer;
    private WallpaperHost mHost;

    @Before
    public void start() throws Exception {
        mServer = Host.startServer("token-1001");
        mHost = new WallpaperHost();
    }

    @After
    public void stop() {
        mServer.stop();
    }

    /**
     * Pattern of the latest vibration the service asked for, or null when none was asked for.
     */
    private long[] vibration() {
        return shadowOf((Vibrator) mHost.service.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    /** Taps the first zombie and returns how many zombies stood under the finger. */
    private int tapFirstZombie() {
        float[] p = mHost.touchPoint(mHost.zombie(0));
        int hit = 0;
        // The zombies are counted before the tap, since tapping explodes them. The count includes
        // any other zombie that overlaps the first at that point.
        for (int i = 0; i < mHost.zombies(); i++) {
            hit += ((org.andengine.entity.Entity) mHost.zombie(i)).contains(p[0], p[1]) ? 1 : 0;
        }
        mHost.tapScene(p[0], p[1]);
        return hit;
    }

    @Test
    public void startsWithBackgroundCounterAndAFullHordeThatSpawnsThenWalksOrLaughs() {
        // The background sprite is a private field, so it is read by reflection.
        assertNotNull(ReflectionHelpers.getField(mHost.service, "mBackgroundSprite"));
        assertTrue(mHost.hud().isVisible());
        assertEquals("0", mHost.counter());
        assertEquals(10, mHost.zombies());
        mHost.pass(20);
        // Within 20 ms, the first zombie still shows one of tiles 0 to 12, the spawning part of
        // the test name.
        assertTrue(((TiledSprite) mHost.zombie(0)).getCurrentTileIndex() <= 12);
        mHost.pass(1500);
        // After 1500 ms, every zombie is on a tile from 13 to 40, the range the assertion takes
        // for walking or laughing.
        for (int i = 0; i < mHost.zombies(); i++) {
            int tile = ((TiledSprite) mHost.zombie(i)).getCurrentTileIndex();
            assertTrue("walks or laughs: " + tile, tile >= 13 && tile <= 40);
        }
    }

    @Test
    public void aTapExplodesTheZombiesUnderItOnceCountsThemAndVibrates() throws Exception {
        mHost.pass(1500);
        int hit = tapFirstZombie();
        assertTrue(hit >= 1);
        // A hit vibrates once, for 50 ms, with no delay.
        assertArrayEquals(new long[] {0, 50}, vibration());
        Thread.sleep(150);
        mHost.pass(200);
        // A second tap on the same spot, after those zombies exploded, adds nothing, so the
        // counter ends equal to the first hit count.
        tapFirstZombie();
        mHost.pass(2000);
        assertEquals(String.valueOf(hit), mHost.counter());
    }

    @Test
    public void aShakeExplodesEveryEnabledZombie() throws Exception {
        mHost.pass(1500);
        // A shake explodes all 10 zombies of the default horde.
        mHost.shake();
        mHost.pass(1000);
        assertEquals("10", mHost.counter());
    }

    @Test
    public void aShakeWhileHiddenIsNotHeardAndOneAfterShowingAgainIs() throws Exception {
        mHost.pass(1500);
        mHost.engine.onVisibilityChanged(false);
        mHost.shake();
        // No vibration was asked for while the wallpaper was hidden, so that shake went unheard.
        assertNull(vibration());
        mHost.engine.onVisibilityChanged(true);
        mHost.shake();
        assertArrayEquals(new long[] {0, 50}, vibration());
    }

    @Test
    public void aNewZombieCountChangesTheSceneOnlyInTheEngineUpdate() {
        // Committing the new count does not touch the scene at once. The 10 zombies stay until an
        // engine update applies the change.
        mHost.settings().edit().putString("sprite_count", "12").commit();
        assertEquals(10, mHost.zombies());
        mHost.awaitZombies(12);
    }

    @Test
    public void settingsChangedWhileRunningTakeEffectAndAreLogged() throws Exception {
        mHost.settings().edit().putString("sprite_count", "3").putBoolean("zoom_camera", true)
                .putBoolean("show_hud", false).putBoolean("enable_vibration", false).commit();
        mHost.awaitZombies(3);
        // Zoomed in, the camera is as wide as the screen. Zooming out later makes it the screen
        // width divided by 0.75.
        assertEquals(WallpaperHost.width(), mHost.camera().getWidth(), 1);
        assertFalse(mHost.hud().isVisible());
        tapFirstZombie();
        assertNull(vibration());
        mHost.settings().edit().putBoolean("zoom_camera", false).commit();
        assertEquals(WallpaperHost.width() / 0.75f, mHost.camera().getWidth(), 1);
        mHost.engine.onVisibilityChanged(false);
        // After the wallpaper is hidden, the test waits for the vibration-off tag in the server's
        // logs. Then it checks each other tag by its quoted name.
        Host.waitFor(() -> mServer.logs().contains(".preference.vibrate.off"));
        for (String tag : new String[] {"start", "preference.zombies.3", "preference.zoom.in",
                "preference.zoom.out", "preference.hud.off"}) {
            assertTrue(tag, mServer.logs().contains("\"zombieslivewallpaper." + tag + "\""));
        }
    }

    @Test
    public void aSurfaceChangeOrARotationResizesTheCamera() {
        float width = mHost.camera().getWidth();
        float height = mHost.camera().getHeight();
        // Halving the surface width halves the camera width and leaves its height unchanged.
        mHost.engine.onSurfaceChanged(mHost.engine.getSurfaceHolder(), 0, WallpaperHost.width() / 2,
                WallpaperHost.height());
        assertEquals(width / 2, mHost.camera().getWidth(), 1);
        assertEquals(height, mHost.camera().getHeight(), 1);
        // A switch to landscape sets the camera back to the screen width over 0.75, which is wider
        // than the width the test started with.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration config = mHost.service.getResources().getConfiguration();
        mHost.service.onConfigurationChanged(config);
        assertEquals(WallpaperHost.width() / 0.75f, mHost.camera().getWidth(), 1);
        assertTrue(mHost.camera().getWidth() > width);
    }

    @Test
    public void stoppingLogsStopOnTheService() throws Exception {
        // Destroying the surface leads to the stop tag reaching the server's logs.
        mHost.engine.onSurfaceDestroyed(mHost.engine.getSurfaceHolder());
        Host.waitFor(() -> mServer.logs().contains("\"zombieslivewallpaper.stop\""));
    }

    @Test
    public void aNotificationOnTheServiceIsPostedOnce() throws Exception {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each round takes the notification service start the app queued and runs that service
        // until the stored latest notification time reaches 1700000000. It then creates another
        // engine before the next round.
        for (int run = 0; run < 2; run++) {
            Intent started = shadowOf(Host.app()).getNextStartedService();
            assertEquals(YGNotificationService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(YGNotificationService.class, started).create().startCommand(0, 1);
            Host.waitFor(() -> Host.app().getPreferences().getLatestNotificationTime() == 1700000000L);
            mHost.service.onCreateEngine();
        }
        // After both rounds and a drained main looper, exactly one notification exists, with the
        // served title.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Zombies are back", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
    }
}
