package com.telsatia.lib.manager;

import static org.junit.Assert.assertEquals;

import com.telsatia.host.Host;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class YGLogManagerTest {

    @Test
    public void keepsLogsThatCouldNotBeSentAndSendsThemWithTheNextPost() throws Exception {
        PlatformServer server = Host.startServer("token-1001");
        Host.app().getPreferences().setServicePort(1);
        YGLogManager logs = YGLogManager.getInstance();
        logs.addLog("a", "x", 1);
        logs.postLogs();
        Host.app().getPreferences().setServicePort(server.getPort());
        logs.addLog("b", "", 2);
        JSONArray got = server.state.getJSONArray("logs");
        Host.waitFor(() -> {
            logs.postLogs();
            return got.length() == 2;
        });
        assertEquals("a", got.getJSONObject(0).getString("entry"));
        assertEquals("x", got.getJSONObject(0).getString("detail"));
        assertEquals(7, got.getJSONObject(1).getInt("app_id"));
        server.stop();
    }
}
