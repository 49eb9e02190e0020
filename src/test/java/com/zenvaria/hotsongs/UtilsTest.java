/*
 * Checks Utils.loadRemoteFile and Utils.reload against a local VideoServer: a 404 gives null, a
 * callback that returns false stops the copy partway and keeps what was written, and reload
 * follows a 302 that the connection was told not to follow.
 */
package com.zenvaria.hotsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A whole 200 download is covered through VideoActivity. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void otherStatusesRedirectsAndAStoppedCopy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (VideoServer server = new VideoServer()) {
            assertNull(Utils.loadRemoteFile(context, Uri.parse(server.base() + "missing.mp4"), null));

            final long[] copied = new long[1];
            // Returning true only while current is 0 lets the copy run until the first report with
            // bytes in it; the file then holds exactly that many bytes, fewer than the full 20000.
            String partial = Utils.loadRemoteFile(context, Uri.parse(server.base() + "red.mp4"), (current, total) -> {
                copied[0] = current;
                return current == 0;
            });
            assertTrue(copied[0] > 0 && copied[0] < server.video.length);
            assertEquals(copied[0], new File(partial).length());

            HttpURLConnection moved = (HttpURLConnection) new URL(server.url("/moved/pink.mp4")).openConnection();
            // With automatic redirects off, the connection sees the 302 itself, so reload must
            // follow Location to the videos' base address and answer 200.
            moved.setInstanceFollowRedirects(false);
            HttpURLConnection followed = (HttpURLConnection) Utils.reload(moved);
            assertEquals(200, followed.getResponseCode());
            assertEquals(server.base() + "pink.mp4", followed.getURL().toString());
            followed.getInputStream().close();
        }
    }
}
