package com.telsatia.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.PlatformServer;

/**
 * The host's part of every run: the stand-in server on this machine, the app's service settings
 * pointed at it, and the main looper turned while the app waits for answers.
 */
public final class Host {

    private Host() {
    }

    public static YGApplication app() {
        return (YGApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server and points the app at it, as a player with the given token. */
    public static PlatformServer startServer(String token) throws Exception {
        PlatformServer server = new PlatformServer();
        Preferences prefs = app().getPreferences();
        prefs.setServiceHostname("localhost");
        prefs.setServicePort(server.getPort());
        prefs.enableSSL(false);
        prefs.setYoinkToken(token);
        return server;
    }

    /** Turns the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
