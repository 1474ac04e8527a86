/*
 * Checks that AsyncImageView shows an image fetched from the stub server and keeps it in a cache.
 * A second view given the same URL then shows the image at once, even with the server stopped.
 */
package com.telsatia.lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;

import com.telsatia.host.Host;
import com.telsatia.lib.app.YGApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageViewTest {

    @Test
    public void showsTheServedImageAndThenServesItFromTheCache() throws Exception {
        PlatformServer server = Host.startServer("token-1001");
        YGApplication app = Host.app();
        String url = server.fileUrl("photo_1001.png");

        AsyncImageView first = new AsyncImageView(app);
        first.fetch(url, app);
        // The first fetch completes in the background. The served image is 16 pixels wide.
        Host.waitFor(() -> first.getDrawable() instanceof BitmapDrawable);
        assertEquals(16, first.getDrawable().getIntrinsicWidth());

        // Stopping the server first means the second view can only have got its image from the
        // cache.
        server.stop();
        AsyncImageView second = new AsyncImageView(app);
        second.fetch(url, app);
        assertTrue(second.getDrawable() instanceof BitmapDrawable); // at once, from the cache
    }
}
