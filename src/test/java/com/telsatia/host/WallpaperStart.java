/*
 * Runs one scripted wallpaper session against a local PlatformServer and prints what it sees
 * instead of asserting it. Order matters: the server and preferences come first so the wallpaper's
 * service calls reach it, then the engine, a tap on the first zombie, a shake, and a log upload
 * that the run waits to see arrive on the server.
 */
package com.telsatia.host;

import com.telsatia.lib.manager.YGLogManager;

import org.andengine.entity.IEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.PlatformServer;

/**
 * The wallpaper's start: `mvn test -Dtest=WallpaperStart`. It starts the stand-in service on
 * this machine, starts the wallpaper as Android does, and prints what it sees.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

    @Test
    public void run() throws Exception {
        PlatformServer server = Host.startServer("token-1001");
        WallpaperHost host = new WallpaperHost();
        System.out.println("started: " + host.zombies() + " zombies, kill counter " + host.counter());
        // Two seconds of engine time lets zombies spawn, so that index 0 exists for the tap below.
        host.pass(2000);
        IEntity zombie = host.zombie(0);
        float[] p = host.touchPoint(zombie);
        System.out.printf("tapping the zombie at scene (%.0f, %.0f)%n", p[0], p[1]);
        host.tapScene(p[0], p[1]);
        host.pass(3000);
        System.out.println("after the tap: " + host.zombies() + " zombies, kill counter " + host.counter());
        host.shake();
        host.pass(3000);
        System.out.println("after a shake: " + host.zombies() + " zombies, kill counter " + host.counter());
        YGLogManager.getInstance().postLogs();
        Host.waitFor(() -> server.state.optJSONArray("logs").length() > 0);
        System.out.println("logs on the service: " + server.logs());
        server.stop();
    }
}
