/*
 * Exercises the cache against a real HTTP server on the loopback address. The helpers build the
 * intents that the screens and AudioCacheService send, record local broadcasts as they arrive, and
 * feed started intents to FileDownloader out of turn. The tests cover downloads with progress and
 * notifications, restarting and reloading the saved cache, deletion, the downloader's reply
 * sequence, cancelling a blocked download, and merging an old per-screen cache file.
 */
package com.valronex.anggacandracovermusikmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The audio cache: AudioCacheService downloads through FileDownloader, keeps its entries with the
 * saver and loader, and deletes; FileDownloader reports each stage. A server on 127.0.0.1 serves
 * the tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by the app's action and broadcast names; extras add "extra." after it.
     */
    static final String P = "com.valronex.anggacandracovermusikmp3.";
    static final String X = P + "extra.";
    /**
     * Name of the shared cache file, as passed to switchCache and read back by savedCache.
     */
    static final String CACHE = "audio_cache.dat";

    Host host;
    Server server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new Server();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Serves a bundled sound as audio/ogg: "slow" stops halfway until released, "broken" breaks off
     * there; a ".html" name is served as a web page.
     */
    static final class Server {
        /**
         * Body of every response, read from a bundled tone asset.
         */
        final byte[] song;
        /**
         * Counted down once the first half of a slow or broken body has been flushed.
         */
        final CountDownLatch halfway = new CountDownLatch(1);
        /**
         * Lets a slow response send its second half; close also counts it down.
         */
        final CountDownLatch release = new CountDownLatch(1);
        private final HttpServer http;
        private final ExecutorService pool = Executors.newCachedThreadPool();

        Server() throws Exception {
            song = Files.readAllBytes(new File(Host.ASSETS, "Audio586309/tone_a4.ogg").toPath());
            // Port 0 lets the system pick a free port, which url reads back.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A cached pool gives each request its own thread, so a slow response left waiting
            // does not hold up the others.
            http.setExecutor(pool);
            http.createContext("/", exchange -> {
                String name = exchange.getRequestURI().getPath();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
                // The full length is declared even for slow and broken bodies, so a body that ends
                // early falls short of its Content-Length.
                exchange.sendResponseHeaders(200, song.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    if (name.contains("slow") || name.contains("broken")) {
                        out.write(song, 0, song.length / 2);
                        out.flush();
                        halfway.countDown();
                        // A broken body stops at once. A slow one waits up to 10 s for release and
                        // otherwise breaks off too.
                        if (name.contains("broken") || !release.await(10, TimeUnit.SECONDS)) {
                            throw new java.io.IOException("broken off");
                        }
                        // The second half takes the rest, so an odd length still adds up: 1001
                        // bytes go out as 500 and then 501.
                        out.write(song, song.length / 2, song.length - song.length / 2);
                    } else {
                        out.write(song);
                    }
                    out.close();
                } catch (Exception e) {
                    // Closing the exchange after the throw ends the connection with the body
                    // incomplete.
                    exchange.close();
                }
            });
            http.start();
        }

        String url(String name) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
        }

        void close() {
            // Releases any slow handler before the server stops, so it need not wait out its 10 s.
            release.countDown();
            http.stop(0);
            // shutdownNow interrupts handler threads that are still running.
            pool.shutdownNow();
        }
    }

    /** Records the local broadcasts of the given actions, handing each to also as it comes. */
    static List<Intent> record(Context context, final Consumer<Intent> also, String... actions) {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so adding the default one lets
        // broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
                // also runs at delivery time, so it can sample state such as the current
                // notification as each broadcast arrives.
                also.accept(intent);
            }
        }, filter);
        return got;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent i : intents) {
            // Keeps the part after the last dot; for example, a name ending in
            // "broadcast.PROGRESS" gives "PROGRESS".
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** Where the cache keeps the download of url. */
    static String cachePath(String url) {
        // Built from a fresh map; the tests compare the service's files against this path.
        AudioCacheMap map = new AudioCacheMap(null);
        return map.getDirectory() + "/" + map.generateFileName(url);
    }

    static AudioCacheMap savedCache(Context context, String name) throws Exception {
        // Reads the named file from the app's files directory and closes it after parsing.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(name))) {
            return AudioCacheMap.readFrom(in);
        }
    }

    /** The DOWNLOAD intent that the screens send when no cache service is bound. */
    Intent downloadIntent(String url) {
        // Names the action and the service explicitly and carries only the source URL.
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", url);
    }

    /** The cache service, on the shared cache as a bound screen sets it, with url downloaded. */
    AudioCacheService downloaded(String url, PendingIntent autoplay) throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache is chosen before the intent starts, so the download is recorded in CACHE.
        cache.switchCache(CACHE);
        // AUTOPLAY is true only when an autoplay PendingIntent is given.
        host.app.startService(downloadIntent(url).putExtra(X + "AUTOPLAY", autoplay != null).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        host.run();
        return cache;
    }

    @Test
    public void downloadShowsProgressKeepsTheFileAndPlaysIt() throws Exception {
        String url = server.url("song.ogg");
        String path = cachePath(url);
        // A 1500 ms media entry at the cache path lets the player prepare the downloaded file and
        // report that duration.
        Host.addMedia(path, 1500);
        AudioService player = host.service(AudioService.class);
        // Track 0 of this playlist is the URL being downloaded, which the PLAY intent below names
        // by index.
        player.setPlaylist(new Playlist("remote", Arrays.asList(new AudioItem(url, "Song", "", AudioItem.Type.REMOTE_FILE))));
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        // Each broadcast takes a snapshot of the download notification at the moment it arrives.
        List<Intent> got = record(host.app, i -> shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)),
                P + "FileDownloader.broadcast.PROGRESS", P + "AudioCache.broadcast.DOWNLOADED");

        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class).putExtra(X + "TRACK_INDEX", 0);
        AudioCacheService cache = downloaded(url, PendingIntent.getService(host.app, 1, play, 0));
        // Exactly one PROGRESS comes before DOWNLOADED, and that single report already carries the
        // whole length.
        assertEquals(Arrays.asList("PROGRESS", "DOWNLOADED"), actions(got));
        assertEquals(server.song.length, got.get(0).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(server.song.length, got.get(0).getLongExtra(X + "TOTAL_BYTES", 0));
        assertNotNull("a notification while it downloads", shown.get(0));
        assertEquals(server.song.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertNull("no notification once done", shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertArrayEquals(server.song, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        assertTrue(cache.isCached(url));
        assertTrue("saved", savedCache(host.app, CACHE).isCached(url));
        assertEquals(path, savedCache(host.app, CACHE).getPath(url));
        assertTrue(player.isPlaying());
        assertFalse("plays the file, not the stream", player.isStreaming());
        assertEquals(1500, player.getDuration());

        // A second DOWNLOAD for a URL already cached leaves the service out of the foreground.
        host.app.startService(downloadIntent(url));
        host.run();
        assertTrue("already in the cache: no notification", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheComesBackAfterTheServiceRestarts() throws Exception {
        String url = server.url("song.ogg");
        AudioCacheService cache = downloaded(url, null);
        // The process ends: the service goes and the static registry with it.
        cache.onDestroy();
        AudioCacheService.putCache(CACHE, null);
        host.services.remove(AudioCacheService.class);

        AudioCacheService again = host.service(AudioCacheService.class);
        // The new instance has to get the entry back from the saved CACHE file.
        again.switchCache(CACHE);
        host.run();
        assertTrue(again.isCached(url));
        assertEquals(cachePath(url), again.getCachePath(url));
    }

    @Test
    public void anotherCacheFileIsReadEachTimeItIsAskedFor() throws Exception {
        host.service(AudioCacheService.class).switchCache(CACHE);
        host.run();
        String url = server.url("song.ogg");
        // A map built by hand with one entry, whose cached flag changes each round.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName(url, other.generateFileName(url));
        for (boolean cached : new boolean[]{false, true}) {
            other.setCached(url, cached);
            AudioCacheSaver.writeCacheFile(host.app, "other.dat", other);
            // Each LOAD_CACHE reads the file again, so the registry follows it: false in the first
            // round, true in the second.
            host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class).putExtra(X + "FILENAME", "other.dat"));
            host.run();
            assertEquals(cached, AudioCacheService.getCache("other.dat").isCached(url));
        }
    }

    @Test
    public void deleteRemovesTheFileAndTheEntry() throws Exception {
        String url = server.url("song.ogg");
        AudioCacheService cache = downloaded(url, null);
        assertTrue(new File(cachePath(url)).exists());
        List<Intent> got = record(host.app, i -> { }, P + "AudioCache.broadcast.DELETED");

        // DELETE carries only the URL, just like DOWNLOAD.
        host.app.startService(new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", url));
        host.run();
        assertFalse(new File(cachePath(url)).exists());
        assertFalse(cache.isCached(url));
        assertEquals(url, got.get(0).getStringExtra(X + "FROM_URI"));
    }

    /** A request as AudioCacheService sends it, with the cache name it was made under. */
    Intent request(String url, File to) {
        // The request sets OVERWRITE to false, an audio Accept header and text/html as the refused
        // type, all tagged with the cache name mine.dat.
        return new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", to.getPath())
                .putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "AUDIO_CACHE_FILENAME", "mine.dat").putExtra(X + "OVERWRITE", false)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void downloaderReportsEachStageWithTheRequestsExtrasAndKeepsNoPartialFile() throws Exception {
        List<Intent> got = record(host.app, i -> { }, P + "FileDownloader.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.PROGRESS",
                P + "FileDownloader.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.ERROR");
        File folder = host.app.getDir("downloads", Context.MODE_PRIVATE);
        File song = new File(folder, "song.ogg");
        File page = new File(folder, "page.ogg");
        File broken = new File(folder, "broken.ogg");
        File into = host.app.getDir("into", Context.MODE_PRIVATE);
        // Five requests in order: a good download, an HTML page, a body that breaks off, a
        // download into a folder, and an intent with no extras.
        host.app.startService(request(server.url("song.ogg"), song));
        host.app.startService(request(server.url("page.html"), page));
        host.app.startService(request(server.url("broken.ogg"), broken));
        host.app.startService(request(server.url("tune.ogg"), into));
        host.app.startService(new Intent(host.app, FileDownloader.class));
        host.run();

        // Each request with extras gets DOWNLOADING and then an outcome. The page and broken ones
        // end in ERROR with no DOWNLOADED, and the empty intent gets only ERROR.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR",
                "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR"), actions(got));
        // The first ten replies belong to requests with extras and echo the cache name; the last
        // has none to echo.
        for (Intent reply : got.subList(0, 10)) {
            assertEquals("mine.dat", reply.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        }
        // Reply 9 is the folder request's DOWNLOADED, whose TO_PATH names the file inside the
        // folder.
        assertEquals("into a folder, under the source's name", new File(into, "tune.ogg").getPath(), got.get(9).getStringExtra(X + "TO_PATH"));
        assertNotNull("a request without extras", got.get(10).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(server.url("song.ogg"), got.get(2).getStringExtra(X + "FROM_URI"));
        assertEquals(song.getPath(), got.get(2).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(server.song, Files.readAllBytes(song.toPath()));
        assertEquals(server.url("page.html"), got.get(4).getStringExtra(X + "FROM_URI"));
        assertTrue(got.get(4).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(server.url("broken.ogg"), got.get(6).getStringExtra(X + "FROM_URI"));
        // Only the good download is left: neither the page nor the broken body left a file or a
        // part file behind.
        assertEquals(Arrays.asList("song.ogg"), Arrays.asList(folder.list()));
    }

    /** Hands the started intents to FileDownloader at once, while its worker is busy. */
    static void toDownloader(Host host) {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        // Drains every started intent. FileDownloader ones go straight to onStartCommand, and the
        // rest are started again afterwards, in order, for host.run.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (FileDownloader.class.getName().equals(intent.getComponent().getClassName())) {
                host.service(FileDownloader.class).onStartCommand(intent, 0, 0);
            } else {
                others.add(intent);
            }
        }
        for (Intent other : others) {
            host.app.startService(other);
        }
    }

    @Test
    public void cancelStopsTheRunningDownloadOnlyAndLeavesNoFile() throws Exception {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchCache(CACHE);
        host.run();
        String slow = server.url("slow.ogg");
        final String next = server.url("next.ogg");
        final List<Boolean> notified = new ArrayList<>();
        // For each progress report about next, notes whether the service is still in the
        // foreground at that moment.
        record(host.app, i -> {
            if (next.equals(i.getStringExtra(X + "FROM_URI"))) {
                notified.add(!shadowOf(cache).isForegroundStopped());
            }
        }, P + "FileDownloader.broadcast.PROGRESS");

        cache.download(slow, false, false, null);
        cache.queueDownload(next);
        // Both requests go to the downloader at once, and the slow one blocks at halfway.
        toDownloader(host);
        assertTrue(server.halfway.await(10, TimeUnit.SECONDS));
        // The cancel is requested while the slow read is blocked.
        cache.cancelDownload(slow);
        // Delivered now, while the worker is still blocked, so it reaches the downloader during
        // the download.
        toDownloader(host);
        // Releasing the server lets the read return so the worker can act on the cancel.
        server.release.countDown();
        host.run();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(slow).state);
        assertFalse(new File(cachePath(slow)).exists());
        // No .part file is left behind either.
        assertFalse(new File(cachePath(slow) + ".part").exists());
        assertEquals("the queued one goes on", CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(next).state);
        assertArrayEquals(server.song, Files.readAllBytes(new File(cachePath(next)).toPath()));
        // Exactly one progress report about next arrived, and the service was still in the
        // foreground for it.
        assertEquals("its notification stays while it downloads", Arrays.asList(true), notified);
    }

    @Test
    public void aScreensOldCacheFileIsMergedOnceAndDeleted() throws Exception {
        String kept = server.url("kept.ogg");
        String both = server.url("both.ogg");
        // An old per-screen cache with two downloaded entries, written under the screen's own file
        // name.
        AudioCacheMap old = new AudioCacheMap(null);
        for (String url : new String[]{kept, both}) {
            old.setFileName(url, old.generateFileName(url));
            old.setCached(url, true);
            old.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        }
        AudioCacheSaver.writeCacheFile(host.app, "Audio586309_cache.dat", old);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // As a screen does once bound; the shared cache tracks one of them without a download.
        cache.switchCache(CACHE);
        // The shared cache already tracks both, but only as QUEUED, with no download.
        cache.setStatus(both, CacheItem.CacheState.QUEUED);
        cache.loadAndMerge("Audio586309_cache.dat");
        host.run();

        assertTrue(cache.isCached(kept));
        assertEquals(cachePath(kept), cache.getCachePath(kept));
        assertTrue("a download is not lost to an entry without one", cache.isCached(both));
        // The old file is deleted once merged.
        assertFalse(host.app.getFileStreamPath("Audio586309_cache.dat").exists());
        // A second merge request starts no service, since the file has already been merged.
        cache.loadAndMerge("Audio586309_cache.dat");
        assertNull("not asked for again", shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadAskedForBeforeTheCacheIsChosenEndsUpInIt() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = server.url("song.ogg");
        // The screen's DOWNLOAD intent reaches the service before the screen's binding does.
        host.app.startService(downloadIntent(url));
        cache.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        cache.switchCache(CACHE);
        host.run();

        assertTrue(cache.isCached(url));
        // The entry ends up in the shared file chosen afterwards.
        assertTrue("saved", savedCache(host.app, CACHE).isCached(url));
        assertTrue("the notification goes", shadowOf(cache).isForegroundStopped());
    }
}
