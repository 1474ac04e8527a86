/*
 * Checks that YGLogManager keeps entries whose post failed and sends them with a later post. The
 * first post goes to port 1, where the stub server does not listen, and later posts go to the
 * server until it holds both entries.
 */
package com.telsatia.lib.manager;

import static org.junit.Assert.assertTrue;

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
        // Port 1 makes the first post fail, so entry "a" must survive it.
        Host.app().getPreferences().setServicePort(1);
        YGLogManager logs = YGLogManager.getInstance();
        logs.addLog("a", "x", 1);
        logs.postLogs();
        Host.app().getPreferences().setServicePort(server.getPort());
        logs.addLog("b", "", 2);
        JSONArray got = server.state.getJSONArray("logs");
        // The post is repeated inside the wait until the server's live logs array holds both
        // entries. The first entry arrives with its time as given and an app_id of 7 added.
        Host.waitFor(() -> {
            logs.postLogs();
            return got.length() == 2;
        });
        assertTrue(server.logs().contains("{\"entry\":\"a\",\"detail\":\"x\",\"time\":1,\"app_id\":7}"));
        assertTrue(server.logs().contains("\"entry\":\"b\""));
        server.stop();
    }
}
