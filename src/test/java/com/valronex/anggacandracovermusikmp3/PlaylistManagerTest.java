/*
 * Tests the per-screen playlist manager, both through the screen and by sending it actions
 * directly. Each run starts a local HttpServer on a free port. Its /feed.xml returns one more
 * episode on each fetch, and /slow.xml blocks until released. A LocalBroadcastManager receiver
 * records every broadcast the manager sends. Screen tests put a feed row and the screen's first
 * bundled sound into its arrays with useFeed, then check the list, the refresh spinner and the
 * saved file. Action tests use send, which starts the manager, runs the host and checks the
 * broadcast names, their order and the stored STATUS. The manager's static current playlist is
 * read and set by reflection, and setting it to null stands for a new process.
 */
package com.valronex.anggacandracovermusikmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each screen with a podcast feed in its arrays, from the start, and its playlist manager's actions.
 * The feed is served on 127.0.0.1; the screen's four arrays are swapped for a test list by the
 * TestArrays shadow (the shipped arrays name no outside host).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class PlaylistManagerTest {

    /**
     * These are the same three screens as in the playback tests, and each one has its own manager
     * class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio586290"}, {"Audio586307"}, {"Audio586309"}});
    }

    /**
     * The trailing dot lets screen and class names be appended directly.
     */
    private static final String PKG = "com.valronex.anggacandracovermusikmp3.";
    /**
     * Every extra the manager reads or sends is keyed under this prefix, for example EXTRA +
     * "FILENAME".
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * The order matters: array(i) and expandExtras rely on files, titles, descriptions and types
     * being at indexes 0 to 3.
     */
    private static final String[] ARRAY_SUFFIXES = {"_track_files", "_track_titles", "_track_descriptions", "_track_types"};
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    private final String screen;
    private final String prefix;
    /**
     * The manager class is named PKG + screen + "_PlaylistManager" and is reached only through
     * reflection, so it is held as a Class.
     */
    private Class<?> manager;
    private Host host;
    private HttpServer server;
    /**
     * Each fetch of /feed.xml increments this counter, and feed(n) uses the new value, so the feed
     * grows by one episode per fetch.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * The slow handler counts this down once its request arrives, so the test knows the expansion
     * is waiting on the network.
     */
    private final CountDownLatch fetching = new CountDownLatch(1);
    /**
     * The slow handler waits on this; tearDown counts it down, and otherwise the handler gives up
     * after 5 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /** The bundled sound after the feed in the test arrays: its file and title. */
    private String sound;
    private String soundTitle;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // Actions and broadcasts use the dotted form, for example PKG +
        // "Audio586290.PlaylistManager.", not the underscored class name.
        this.prefix = PKG + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        manager = Class.forName(PKG + screen + "_PlaylistManager");
        host = new Host();
        // Port 0 lets the system pick a free port, and url() reads the actual port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The first request builds feed(1) with Episodes 1 and 2, and the second builds
            // feed(2) with Episodes 1 to 3.
            byte[] body = feed(fetches.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/slow.xml", exchange -> {
            fetching.countDown();
            try {
                // If no cancel ends the expansion, the 404 that follows makes the fetch fail.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // send strips prefix + "broadcast." from these action names before comparing.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter matches only intents whose categories it all lists, so adding DEFAULT also
        // accepts broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // This registers on the instance the Host constructor just reset, so no receiver from an
        // earlier test is still counting.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The release comes first, so a handler still blocked in /slow.xml returns before the
        // server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Fetch n of the feed: episodes 1..n+1, then an item without an enclosure and a video. */
    private String feed(int n) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test feed</title>");
        // feed(n) has n + 1 episodes; for example, n = 1 gives Episode 1 and Episode 2.
        for (int i = 1; i <= n + 1; i++) {
            s.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"").append(url("ep" + i + ".ogg"))
                    .append("\" type=\"audio/ogg\"/></item>");
        }
        // Two items follow that expansion must skip: one with no enclosure and one with a
        // video/mp4 enclosure. The expected URL lists hold only the episodes and the bundled
        // sound.
        s.append("<item><title>Show notes</title></item><item><title>Video</title><enclosure url=\"")
                .append(url("v.mp4")).append("\" type=\"video/mp4\"/></item>");
        return s.append("</channel></rss>").toString();
    }

    private int array(int i) throws Exception {
        // Reads the R.array field by name, for example Audio586290_track_files for index 0.
        return R.array.class.getField(screen + ARRAY_SUFFIXES[i]).getInt(null);
    }

    /** The screen's four arrays become: a feed at feedUrl, then the screen's first bundled sound. */
    private void useFeed(String feedUrl) throws Exception {
        // The arrays become two rows: the feed row, then the screen's first bundled row. That
        // bundled row's file and title are kept for the expected lists.
        String[] first = TestArrays.firstRow(host.app.getResources(), screen);
        TestArrays.put(screen, new String[] {feedUrl, "Test feed", "The feed", "feed"}, first);
        sound = first[0];
        soundTitle = first[1];
    }

    /** Opens the screen with the test feed in its arrays. */
    private Activity open() throws Exception {
        // The Host constructor clears ARRAYS, so this installs the default feed only when the test
        // has not already chosen its own with useFeed.
        if (TestArrays.ARRAYS.isEmpty()) {
            useFeed(url("feed.xml"));
        }
        Activity activity = Launcher.open(host, screen);
        host.run();
        return activity;
    }

    /** The titles the list shows, laid out as on a 720x1280 screen. */
    private List<String> shown(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        List<String> titles = new ArrayList<>();
        List<View> views = new ArrayList<>(Collections.singletonList(root));
        // A breadth-first walk by index over a list that grows as children are appended, which
        // collects row titles in display order.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // Only rows that fit in the 1280-pixel layout get views, so the expected lists must
            // stay that short.
            if (view.getId() == R.id.row_title) {
                titles.add(((TextView) view).getText().toString());
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        return titles;
    }

    private List<String> episodes(int n) {
        List<String> titles = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            titles.add("Episode " + i);
        }
        // The bundled sound always comes last; for example, episodes(2) is Episode 1, Episode 2
        // and then soundTitle.
        titles.add(soundTitle);
        return titles;
    }

    /** The refresh item's action view: the spinner while refreshing, null otherwise. */
    private static View spinner(Activity activity) {
        // Returns the refresh item's action view, which is the spinner while a refresh runs and
        // null otherwise.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView();
    }

    private Playlist read(String filename) throws Exception {
        // Reads the file through the app's own loader, apart from the manager's current playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(host.app, filename);
        return loader.createPlaylist(host.app);
    }

    private List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            urls.add(playlist.getUrl(i));
        }
        return urls;
    }

    // ---- From the start, through the screen ----

    @Test
    public void fromStartExpandsTheFeedShowsItAndSavesIt() throws Exception {
        Activity activity = open();

        assertEquals(episodes(2), shown(activity));
        assertNull(spinner(activity));
        assertEquals(1, fetches.get());
        // Opening the screen fetches once, expands the feed and saves the result under screen +
        // "_playlist.json".
        Playlist saved = read(screen + "_playlist.json");
        // substring(5) drops the first five characters, so Audio586290 gives a storage id ending
        // in 586290.
        assertEquals(screen + "/playlist_1022859_622418_" + screen.substring(5), saved.id);
        assertEquals(Arrays.asList(url("ep1.ogg"), url("ep2.ogg"), sound), urls(saved));
    }

    @Test
    public void refreshExpandsAgain() throws Exception {
        Activity activity = open();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();

        // The refresh is the second fetch, so there are three episodes; the saved file then holds
        // those three plus the sound, which makes 4.
        assertEquals(2, fetches.get());
        assertEquals(episodes(3), shown(activity));
        assertNull(spinner(activity));
        assertEquals(4, read(screen + "_playlist.json").size());
    }

    @Test
    public void restartWithinADayLoadsTheSavedFileWithoutFetching() throws Exception {
        Activity first = open();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The first instance goes through pause, stop and destroy in lifecycle order, and the run
        // that follows lets any service work it started finish.
        instrumentation.callActivityOnPause(first);
        instrumentation.callActivityOnStop(first);
        instrumentation.callActivityOnDestroy(first);
        host.run();
        // A new process: the manager's memory is gone, its preferences and files stay.
        setCurrent(null);

        Activity second = open();

        // The saved file is less than a day old, so the second open reads it instead of fetching,
        // and the count stays at 1.
        assertEquals(1, fetches.get());
        assertEquals(episodes(2), shown(second));
    }

    @Test
    public void unreachableFeedStopsTheSpinnerAndKeepsTheList() throws Exception {
        Activity activity = open();
        // With the server stopped the refresh cannot connect; the list shown must still be the one
        // from the first fetch.
        server.stop(0);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();

        assertNull(spinner(activity));
        assertEquals(episodes(2), shown(activity));
    }

    // ---- Each action of the manager, as the screens send it ----

    private Intent intent(String action, Object... extras) {
        // The component is set explicitly to the manager class, and the action takes the screen's
        // prefix.
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
        // Extras come as key and value pairs, for example "FILENAME", "t.json",
        // "MAX_AGE_MILLISECS", DAY; any value that is not an Integer, Long or Boolean is cast to
        // String.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        return intent;
    }

    /**
     * Sends an action as the screens do, then checks the broadcasts it gave (their names, in order)
     * and the status the manager keeps in its preferences, which an error or not-loaded broadcast reports.
     */
    private void send(String status, String names, String action, Object... extras) throws Exception {
        // Only broadcasts caused by this action are counted.
        broadcasts.clear();
        // Under Robolectric startService only records the intent; host.run then hands it to the
        // manager's onStartCommand.
        host.app.startService(intent(action, extras));
        host.run();
        StringBuilder sent = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            // Each action is cut to its bare name, for example PLAYLIST_EXPANDED, and the names
            // are joined with single spaces.
            sent.append(sent.length() > 0 ? " " : "").append(broadcast.getAction().substring((prefix + "broadcast.").length()));
        }
        assertEquals(names, sent.toString());
        assertEquals(status, status());
        // The last broadcast is read, so every send expects at least one broadcast; its STATUS
        // extra must be absent or equal to the stored status.
        String reported = broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
        assertTrue(reported == null || reported.equals(status));
    }

    private String status() {
        // The status is stored in preferences named PKG + screen + ".PlaylistManager", under the
        // key STATUS.
        return host.app.getSharedPreferences(PKG + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private String extra(int broadcast, String name) {
        return broadcasts.get(broadcast).getStringExtra(EXTRA + name);
    }

    private Object[] expandExtras(Object... more) throws Exception {
        // The resource ids of the four arrays that TestArrays swapped go in as extras, followed by
        // any further pairs.
        List<Object> extras = new ArrayList<>(Arrays.<Object>asList("FILES_RES_ID", array(0), "TITLES_RES_ID", array(1),
                "DESCRIPTIONS_RES_ID", array(2), "TRACK_TYPES_RES_ID", array(3)));
        extras.addAll(Arrays.asList(more));
        return extras.toArray();
    }

    private Playlist current() throws Exception {
        // getCurrentPlaylist and setCurrentPlaylist are static, so they are invoked with a null
        // receiver.
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    /** A screen's shell before expansion: its storage key only, as the screens build it. */
    private Playlist shell() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        // Only the uri is set; it becomes the id that expansion keeps and that later broadcasts
        // report.
        builder.uri = screen + "/playlist_test";
        return builder.build();
    }

    /** Saves a playlist of two tracks as t.json through the manager, and returns it. */
    private Playlist saveTwoTracks() throws Exception {
        // One remote track and one bundled track, so the save and read round trip covers both
        // types.
        Playlist playlist = new Playlist(screen + "/playlist_test", Arrays.asList(
                new AudioItem(url("a.ogg"), "A", "Remote", AudioItem.Type.REMOTE_FILE),
                new AudioItem("tone.ogg", "T", "Bundled", AudioItem.Type.ASSET)));
        setCurrent(playlist);
        send("SAVED", "PLAYLIST_SAVED", "SAVE", "FILENAME", "t.json");
        // Clearing the current playlist after saving means a later load can restore it only from
        // the file.
        setCurrent(null);
        return playlist;
    }

    private File file(String name) {
        return new File(host.app.getFilesDir(), name);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = saveTwoTracks();
        assertEquals("t.json", extra(0, "FILENAME"));
        // isEqualTo compares the content read back from t.json with the playlist that was saved.
        assertTrue(playlist.isEqualTo(read("t.json")));

        // Nothing to save, or nowhere to save it.
        send("ERROR_SAVING", "ERROR", "SAVE", "FILENAME", "u.json");
        // A save with no current playlist must not write a file.
        assertFalse(file("u.json").exists());
        setCurrent(playlist);
        // Even with a current playlist, an empty filename still fails with ERROR_SAVING.
        send("ERROR_SAVING", "ERROR", "SAVE", "FILENAME", "");
    }

    @Test
    public void loadOfAFreshFileMakesItCurrent() throws Exception {
        Playlist playlist = saveTwoTracks();
        // A file written moments ago is within one day, so it loads, and the broadcast carries its
        // PLAYLIST_ID and FILENAME.
        send("FRESH", "PLAYLIST_LOADED", "LOAD", "FILENAME", "t.json", "MAX_AGE_MILLISECS", DAY);
        assertEquals(playlist.id, extra(0, "PLAYLIST_ID"));
        assertEquals("t.json", extra(0, "FILENAME"));
        assertTrue(playlist.isEqualTo(current()));
    }

    @Test
    public void loadOfAFileOlderThanItsMaxAgeIsStale() throws Exception {
        saveTwoTracks();
        long now = System.currentTimeMillis();
        // 25 hours is one hour past the one-day maximum age.
        assertTrue(file("t.json").setLastModified(now - 25 * 3600 * 1000L));
        send("STALE", "PLAYLIST_NOT_LOADED", "LOAD", "FILENAME", "t.json", "MAX_AGE_MILLISECS", DAY);
        // A stale file leaves no current playlist; saveTwoTracks had already cleared it.
        assertNull(current());
        // A time in the future is stale too; a max age of 0 takes the file however old.
        assertTrue(file("t.json").setLastModified(now + 3600 * 1000L));
        send("STALE", "PLAYLIST_NOT_LOADED", "LOAD", "FILENAME", "t.json", "MAX_AGE_MILLISECS", DAY);
        // A maximum age of 0 turns the age check off, so even the file dated in the future loads.
        send("FRESH", "PLAYLIST_LOADED", "LOAD", "FILENAME", "t.json", "MAX_AGE_MILLISECS", 0L);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        // A missing file gives NOT_FOUND, reported through PLAYLIST_NOT_LOADED.
        send("NOT_FOUND", "PLAYLIST_NOT_LOADED", "LOAD", "FILENAME", "none.json", "MAX_AGE_MILLISECS", DAY);
    }

    @Test
    public void loadOfAnUnreadableFileIsAnError() throws Exception {
        Files.write(file("bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        // Text that is not a playlist gives ERROR_LOADING through PLAYLIST_NOT_LOADED, while an
        // empty filename gives the same status through ERROR.
        send("ERROR_LOADING", "PLAYLIST_NOT_LOADED", "LOAD", "FILENAME", "bad.json", "MAX_AGE_MILLISECS", DAY);
        send("ERROR_LOADING", "ERROR", "LOAD", "FILENAME", "");
    }

    @Test
    public void expandMergesTheFeedThenSavesWhenAsked() throws Exception {
        useFeed(url("feed.xml"));
        Playlist shell = shell();
        // Expansion works on the current playlist, so the shell must be set before EXPAND is sent.
        setCurrent(shell);

        // This is fetch 1; without SAVE_AFTER_EXPANDING nothing is written to t.json.
        send("EXPANDED", "PLAYLIST_EXPANDED", "EXPAND", expandExtras("FILENAME", "t.json"));
        assertEquals(shell.id, extra(0, "PLAYLIST_ID"));
        // The expanded playlist may be a new object, but it must be the same playlist as the
        // shell.
        assertTrue(shell.isSamePlaylist(current()));
        assertEquals(Arrays.asList(url("ep1.ogg"), url("ep2.ogg"), sound), urls(current()));
        assertFalse(file("t.json").exists());

        // This is fetch 2, so three episodes; EXPANDED is broadcast and then SAVED, and the stored
        // status ends as SAVED.
        send("SAVED", "PLAYLIST_EXPANDED PLAYLIST_SAVED", "EXPAND", expandExtras("FILENAME", "t.json", "SAVE_AFTER_EXPANDING", true));
        assertEquals(Arrays.asList(url("ep1.ogg"), url("ep2.ogg"), url("ep3.ogg"), sound), urls(read("t.json")));
    }

    @Test
    public void expandFailsWithoutAPlaylistOrWithAFailedFeed() throws Exception {
        // The server has no handler for missing.xml, so the fetch fails.
        useFeed(url("missing.xml"));
        setCurrent(null);
        // With no current playlist the expansion fails at once with an ERROR broadcast.
        send("ERROR_EXPANDING", "ERROR", "EXPAND", expandExtras());

        Playlist shell = shell();
        setCurrent(shell);
        send("ERROR_EXPANDING", "ERROR", "EXPAND", expandExtras("FILENAME", "t.json", "SAVE_AFTER_EXPANDING", true));
        assertEquals(shell.id, extra(0, "PLAYLIST_ID"));
        // A failed expansion keeps the very same shell instance and writes no file, even though a
        // save was requested.
        assertSame(shell, current());
        assertFalse(file("t.json").exists());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        useFeed(url("slow.xml"));
        Playlist shell = shell();
        setCurrent(shell);
        // The expansion runs on the manager's worker and waits on the feed when the cancel comes,
        // handed over at once as the system does (Host.run would first wait for the worker).
        Service service = host.service(manager.asSubclass(Service.class));
        service.onStartCommand(intent("EXPAND", expandExtras()), 0, 100);
        // The test waits until the request is blocked in the slow handler, so the cancel arrives
        // in the middle of the fetch.
        assertTrue(fetching.await(5, TimeUnit.SECONDS));
        service.onStartCommand(intent("CANCEL"), 0, 101);
        host.run();

        // Exactly one broadcast follows the cancel: ERROR with CANCELLED_EXPANDING. There is no
        // EXPANDED, and the shell stays current.
        assertEquals(1, broadcasts.size());
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", extra(0, "STATUS"));
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(shell.id, extra(0, "PLAYLIST_ID"));
        assertSame(shell, current());
    }
}
