/*
 * Tests VideoActivity under Robolectric with ShadowMediaPlayer: reading the comma-separated "mp4"
 * extra, copying an asset or downloading from the "cdn" address into the external cache, playing
 * once the surface is up, sharing, closing and returning from pause. Download tests point "cdn" at
 * a VideoServer, poll with short real sleeps, and call idle(0) so that work posted to the main
 * looper runs. The shadow player only plays a source registered with addMediaInfo, so showSurface
 * registers the cached file before the surface callback that creates the player.
 */
package com.zenvaria.hotsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The activity shows the third field after "@" and the fourth after "#"; the first field names
     * the file.
     */
    private static final String BLUE = "blue.mp4,Blue Skies,mia,Blue Skies";
    private static final String RED = "red.mp4,Red Roses,ana,Red Roses";

    private static Intent intent(String info) {
        return new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("mp4", info);
    }

    private static ActivityController<VideoActivity> open(Intent intent) {
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    /**
     * Videos are kept in the app's external cache directory, under the extra's first field.
     */
    private File cached(String name) {
        return new File(app.getExternalCacheDir(), name);
    }

    /** The file the player is given, as the shadow player keys it. */
    private DataSource cachedSource(String name) {
        return DataSource.toDataSource(app, Uri.parse("file://" + cached(name).getPath()));
    }

    private void useCdn(VideoServer server) {
        // Points the "cdn" preference the activity reads at the local server's video base address.
        app.getSharedPreferences("xxoo", Context.MODE_PRIVATE).edit().putString("cdn", server.base()).commit();
    }

    /** The host's part: the media is known to the shadow player, then the surface comes up. */
    private MediaPlayer showSurface(VideoActivity activity, String name) {
        // A 10000 ms duration and a preparation delay of 0 ms, so the player prepares as soon as
        // the looper runs.
        ShadowMediaPlayer.addMediaInfo(cachedSource(name),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        SurfaceTexture texture = new SurfaceTexture(0);
        activity.textureView.setSurfaceTexture(texture);
        // The activity creates its player in this callback, so the field is read afterwards; it
        // stays null while the video is not ready or when the source cannot be read.
        activity.onSurfaceTextureAvailable(texture, 320, 470);
        return activity.mediaPlayer;
    }

    private static void portrait(MediaPlayer player) {
        // A 90x160 video size makes the activity fit a portrait video.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 90);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 160);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showsAuthorAndSongAndClosesWithoutFourFields() {
        // With four fields the labels read "@mia" and "#Sky Song"; with no extra, or with only
        // three fields, the activity finishes during create.
        VideoActivity activity = open(intent("blue.mp4,Blue Skies,mia,Sky Song")).get();
        assertEquals("@mia", ((TextView) activity.findViewById(R.id.nameLabel)).getText().toString());
        assertEquals("#Sky Song", ((TextView) activity.findViewById(R.id.songLabel)).getText().toString());
        assertFalse(activity.isFinishing());

        Intent none = new Intent(app, VideoActivity.class);
        assertTrue(Robolectric.buildActivity(VideoActivity.class, none).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(VideoActivity.class, intent("blue.mp4,Blue Skies,mia")).create().get().isFinishing());
    }

    @Test
    public void assetIsCopiedOnceAndPlaysLoopingFittedFromThePosition() throws Exception {
        VideoActivity activity = open(intent(BLUE).putExtra("position", 300)).get();
        try (InputStream asset = app.getAssets().open("blue.mp4")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(cached("blue.mp4").toPath()));
        }
        MediaPlayer player = showSurface(activity, "blue.mp4");
        portrait(player);
        idle(0);
        // After idle(0) the player is started and looping, at the 300 ms given in the "position"
        // extra.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(300, player.getCurrentPosition());
        // The width follows the screen height at the video's aspect: a screen 1600 pixels tall
        // gives 1600 * 90 / 160 = 900, and the float result is cut to an int.
        int fitted = (int) (app.getResources().getDisplayMetrics().heightPixels * 90 / 160f);
        assertEquals(fitted, activity.textureView.getLayoutParams().width);

        // Any player error shows the unsupport string as a toast.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(app.getString(R.string.unsupport), ShadowToast.getTextOfLatestToast());

        // a file already in the cache is used as it is
        Files.write(cached("green.mp4").toPath(), "cached".getBytes(StandardCharsets.UTF_8));
        // green.mp4 is already in the cache, so opening it leaves the file's content as it was.
        open(intent("green.mp4,Green Light,leo,Green Light"));
        assertEquals("cached", new String(Files.readAllBytes(cached("green.mp4").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void videoNotInTheAssetsIsDownloadedFromTheCdnThenPlayed() throws Exception {
        try (VideoServer server = new VideoServer()) {
            // The gate holds the server's body after 4096 bytes, so progress can be checked
            // midway.
            server.gate = new CountDownLatch(1);
            useCdn(server);
            VideoActivity activity = open(intent(RED)).get();
            assertNull(showSurface(activity, "red.mp4")); // no player before the download ends
            // Polls in real time, running the looper each round so that posted progress reaches
            // the bar.
            for (int i = 0; i < 100 && activity.progressBar.getProgress() == 0; i++) {
                Thread.sleep(50);
                idle(0);
            }
            int percent = activity.progressBar.getProgress(); // the body holds after 4096 of 20000 bytes
            // 4096 of 20000 bytes is 20.48%, so progress read before the gate opens is at most 20.
            assertTrue(percent > 0 && percent <= 20);
            assertEquals(percent + "% Finished", activity.hintText.getText().toString());
            assertEquals(View.VISIBLE, activity.progressBar.getVisibility());

            // Opening the gate lets the body finish; the loop polls videoIsReady without running
            // the looper, then idle(0) runs the posted work that updates the views and starts
            // playback.
            server.gate.countDown();
            for (int i = 0; i < 100 && !activity.videoIsReady; i++) {
                Thread.sleep(50);
            }
            idle(0);
            assertEquals("100% Finished", activity.hintText.getText().toString());
            assertEquals(View.GONE, activity.progressBar.getVisibility());
            assertArrayEquals(server.video, Files.readAllBytes(cached("red.mp4").toPath()));
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
        }
    }

    @Test
    public void leavingDuringTheDownloadDeletesThePartialFile() throws Exception {
        try (VideoServer server = new VideoServer()) {
            server.gate = new CountDownLatch(1);
            useCdn(server);
            ActivityController<VideoActivity> controller = open(intent(RED));
            // The partial file's appearance shows that the download has begun and is held at the
            // gate.
            for (int i = 0; i < 100 && !cached("red.mp4").exists(); i++) {
                Thread.sleep(50);
            }
            assertTrue(cached("red.mp4").exists());
            // The activity is destroyed while the body is held; once the gate opens, the partial
            // file must be deleted.
            controller.pause().stop().destroy();
            server.gate.countDown();
            for (int i = 0; i < 100 && cached("red.mp4").exists(); i++) {
                Thread.sleep(50);
            }
            assertFalse(cached("red.mp4").exists());
        }
    }

    @Test
    public void aFailedDownloadIsNotPlayed() throws Exception {
        try (VideoServer server = new VideoServer()) {
            useCdn(server);
            // The server answers missing.mp4 with 404; the loop waits for an "xxoo" log line
            // holding "unfinished" or "play the video", after which the video must not be ready
            // and the bar is still shown.
            VideoActivity activity = open(intent("missing.mp4,Gone,ana,Gone")).get();
            for (int i = 0; i < 100 && ShadowLog.getLogsForTag("xxoo").stream().noneMatch(
                    log -> log.msg.contains("unfinished") || log.msg.contains("play the video")); i++) {
                Thread.sleep(50);
            }
            idle(0);
            assertFalse(activity.videoIsReady);
            assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        }
    }

    @Test
    public void shareSendsAContentUriFromTheFileProvider() {
        VideoActivity activity = open(intent(BLUE)).get();
        activity.findViewById(R.id.shareBtn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("content://com.zenvaria.hotsongs.fileprovider/videos/blue.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void closeReleasesThePlayerAndFinishes() {
        VideoActivity activity = open(intent(BLUE)).get();
        MediaPlayer player = showSurface(activity, "blue.mp4");
        idle(0);
        // Close releases the player, which puts the shadow in state END, clears the field and
        // finishes.
        activity.findViewById(R.id.closeBtn).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(activity.mediaPlayer);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVideoThePlayerCannotReadLeavesNoPlayerToStop() {
        VideoActivity activity = open(intent(BLUE)).get();
        // addException makes setDataSource throw for this source, so no player is kept and close
        // must still finish without one to release.
        ShadowMediaPlayer.addException(cachedSource("blue.mp4"), new IOException("unreadable"));
        assertNull(showSurface(activity, "blue.mp4"));
        activity.findViewById(R.id.closeBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseReturns99WithThePosition() {
        ActivityController<VideoActivity> controller = open(intent(BLUE));
        showSurface(controller.get(), "blue.mp4");
        // The started shadow player's position advances with the looper clock, so after 700 ms
        // pausing finishes with result 99 carrying position 700 and the original "mp4" extra,
        // which MainActivity uses to reopen the video.
        idle(700);
        controller.pause();
        assertTrue(controller.get().isFinishing());
        assertEquals(99, shadowOf(controller.get()).getResultCode());
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertEquals(700, result.getIntExtra("position", 0));
        assertEquals(BLUE, result.getStringExtra("mp4"));
    }
}
