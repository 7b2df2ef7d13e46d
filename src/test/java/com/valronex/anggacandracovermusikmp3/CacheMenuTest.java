/*
 * Runs every test once for each of three screens. Each screen gets three remote rows served by a
 * local server, and context-menu items are picked by group id and row. Most tests open the screen
 * with the cache service bound, fire an action, let the host run, then check the cache entry, the
 * file at its cache path and the player. The slow row allows a cancel midway, and two more tests
 * cover a restart and a screen with no bound cache service.
 */
package com.valronex.anggacandracovermusikmp3;

import static com.valronex.anggacandracovermusikmp3.CacheTest.cachePath;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The screens' context-menu cache actions on a remote row, through the bound cache service and,
 * when none is bound, through the intents the screens send instead.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class CacheMenuTest {
    /**
     * Group ids of the screens' cache menu items; select passes the row index as the item id.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, QUEUE = 12, CANCEL = 13, PLAY = 14, REWIND = 18, REMOVE = 19;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The runner builds one instance per entry and passes the screen name to the constructor.
        return Arrays.asList(new Object[][]{{"Audio586290"}, {"Audio586307"}, {"Audio586309"}});
    }

    private final String screen;
    private Host host;
    private CacheTest.Server server;
    private Activity activity;
    private String first, second, slow;

    public CacheMenuTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new CacheTest.Server();
        first = server.url("first.ogg");
        second = server.url("second.ogg");
        slow = server.url("slow.ogg");
        rows();
    }

    private void rows() throws Exception {
        // Rows for the screen through the TestArrays shadow: each holds a served URL and a title,
        // then the other values as shown.
        TestArrays.put(screen, new String[]{first, "First", "", "remote"}, new String[]{second, "Second", "", "remote"},
                new String[]{slow, "Slow", "", "remote"});
    }

    @After
    public void tearDown() {
        // Closing also releases a slow download still waiting at its halfway point.
        server.close();
    }

    private void open(boolean cacheBound) throws Exception {
        if (!cacheBound) {
            // Makes binding to AudioCacheService fail, so the screen opens with no bound cache
            // service.
            shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
        }
        activity = Launcher.open(host, screen);
    }

    /** The row's context-menu item of the group, as the screen's menu carries it. */
    private void select(int group, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        // The screen must report the item as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    @Test
    public void downloadThenPlay() throws Exception {
        open(true);
        // Gives the cache path a 1500 ms media entry so the downloaded file can be played.
        Host.addMedia(cachePath(first), 1500);
        select(DOWNLOAD_AND_PLAY, 0);
        host.run();
        assertArrayEquals(server.song, Files.readAllBytes(new File(cachePath(first)).toPath()));
        assertTrue(cache().isCached(first));
        assertEquals(first, player().getCurrentItem().url);
        assertTrue(player().isPlaying());
        // Not streaming shows the player took the cached file rather than the URL.
        assertFalse("plays the file", player().isStreaming());
    }

    @Test
    public void queue() throws Exception {
        open(true);
        select(QUEUE, 1);
        host.run();
        assertArrayEquals(server.song, Files.readAllBytes(new File(cachePath(second)).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(second).state);
        assertFalse("only queued, not played", player().isPlaying());
    }

    @Test
    public void cancel() throws Exception {
        open(true);
        select(QUEUE, 2);
        // Hands the QUEUE intent to the downloader now, so the test can wait for the download to
        // block halfway.
        CacheTest.toDownloader(host);
        assertTrue(server.halfway.await(10, TimeUnit.SECONDS));
        // Cancel is selected while the server is holding back the slow body.
        select(CANCEL, 2);
        // The cancel request reaches the downloader while its worker is still blocked in the read.
        CacheTest.toDownloader(host);
        // Releasing the server lets the blocked read return so the cancelled download can end.
        server.release.countDown();
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(slow).state);
        assertFalse(new File(cachePath(slow)).exists());
        assertTrue("the notification goes", shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void rewind() throws Exception {
        open(true);
        // PLAY streams the URL, so the media entry is on the URL itself. It is 3000 ms long so it
        // outlasts the second of playback below.
        Host.addMedia(first, 3000);
        select(PLAY, 0);
        host.run();
        // Advances the main looper by a second so the playback position moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(player().getCurrentPosition() >= 1000);
        select(REWIND, 0);
        host.run();
        assertTrue("back at the start", player().getCurrentPosition() < 500);
    }

    @Test
    public void remove() throws Exception {
        open(true);
        select(QUEUE, 0);
        host.run();
        assertTrue(new File(cachePath(first)).exists());
        select(REMOVE, 0);
        host.run();
        assertFalse(new File(cachePath(first)).exists());
        assertFalse(cache().isCached(first));
    }

    @Test
    public void aNewStartUnflagsADownloadWhoseFileIsGone() throws Exception {
        open(true);
        select(QUEUE, 0);
        select(QUEUE, 1);
        host.run();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Walks the screen through pause, stop and destroy before the next Host is made.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        host.run();
        // A new process, after one of the cached files was deleted.
        host = new Host();
        rows();
        assertTrue(new File(cachePath(first)).delete());
        open(true);
        // The deleted file's entry comes back not downloaded, while the other entry keeps its
        // flag.
        assertFalse(cache().getCacheItem(first).downloaded);
        assertTrue(cache().getCacheItem(second).downloaded);
    }

    @Test
    public void withoutABoundCacheServiceTheActionsGoThroughIntents() throws Exception {
        open(false);
        Host.addMedia(first, 1500);
        // With no binding, DOWNLOAD_AND_PLAY still ends in a cached file that plays.
        select(DOWNLOAD_AND_PLAY, 0);
        host.run();
        assertTrue(cache().isCached(first));
        assertArrayEquals(server.song, Files.readAllBytes(new File(cachePath(first)).toPath()));
        assertEquals(first, player().getCurrentItem().url);
        assertTrue(player().isPlaying());

        select(QUEUE, 1);
        host.run();
        assertTrue(cache().isCached(second));
        assertTrue(new File(cachePath(second)).exists());

        select(REMOVE, 1);
        host.run();
        assertFalse(cache().isCached(second));
        assertFalse(new File(cachePath(second)).exists());
    }
}
