/*
 * Checks Playlist's play order, repeat handling, identity and feed expansion under Robolectric.
 * Each test gets its own JDK HttpServer on a loopback port chosen by the system. The server
 * answers any path that the test has put in the pages map and returns 404 for all others, and url
 * turns a path into an address on that port. The order and repeat tests use rows to build
 * playlists of bundled assets. The identity test compares three playlists from the same resource
 * strings: one built, one expanded, and one written to a file and read back.
 */
package com.valronex.anggacandracovermusikmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The rules of a playlist: play order, repeat, identity, and the expansion of feeds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Short aliases for the two advance reasons, since moveNext treats them differently under
     * ONE_TRACK repeat.
     */
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
    private static final Playlist.AdvanceReason AUTOMATIC = Playlist.AdvanceReason.AUTOMATIC;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Maps a request path, such as "/feed.xml", to the page text served for it. A test must fill
     * it before it builds a playlist that fetches that path.
     */
    private final Map<String, String> pages = new HashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url later reads back from the server's
        // address; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = (page != null) ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer that no body follows, so the 404 goes out empty; the
            // write of an empty array that follows sends nothing.
            exchange.sendResponseHeaders((page != null) ? 200 : 404, (page != null) ? body.length : -1);
            // Closing the response body ends the exchange; the client would otherwise keep waiting
            // for the reply.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Rows "t0".."t(n-1)", bundled sounds. */
    private static Playlist rows(int n) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            items.add(new AudioItem("t" + i + ".ogg", "t" + i, "", AudioItem.Type.ASSET));
        }
        return new Playlist("Test/playlist_rows", items);
    }

    @Test
    public void shuffleKeepsTheRowsAndNextAndPreviousFollowTheShuffledOrder() {
        Playlist playlist = rows(8);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<List<Integer>> orders = new HashSet<>();
        // Each shuffle leaves seven rows to order after row 3, which gives 5040 possible orders,
        // so twenty identical orders in a row would point to a shuffle that never changes.
        for (int attempt = 0; attempt < 20; attempt++) {
            // The previous pass left the selection on its last row, so the selection is reset each
            // time to make every shuffled order start from row 3.
            playlist.setCurrentIndex(3);
            playlist.shuffle();
            List<Integer> order = new ArrayList<>(Collections.singletonList(3));
            // With repeat off, moveNext returns false once the last row of the order is reached,
            // which ends the walk.
            while (playlist.moveNext(MANUAL)) {
                order.add(playlist.getCurrentIndex());
            }
            // Every row once, from the selected one; at the end (repeat off) the selection stays.
            assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7)), new HashSet<>(order));
            assertEquals(8, order.size());
            assertEquals(order.get(7).intValue(), playlist.getCurrentIndex());
            // Seven movePrevious steps, from the eighth entry back to the first, must retrace the
            // same shuffled order in reverse.
            for (int i = 6; i >= 0; i--) {
                assertTrue(playlist.movePrevious());
                assertEquals(order.get(i).intValue(), playlist.getCurrentIndex());
            }
            orders.add(order);
        }
        assertTrue("a new order each shuffle", orders.size() > 1);
        // Shuffling changes only the play order: getItem still returns each row by its original
        // position.
        for (int i = 0; i < 8; i++) {
            assertEquals("t" + i, playlist.getItem(i).title);
        }
        // Back to sequential: the rows' own order.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(3);
        // In sequential mode the next row after 3 is 4, whatever the last shuffled order was.
        playlist.moveNext(MANUAL);
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void atTheEndOfTheListTheRepeatModeDecides() {
        Playlist playlist = rows(3);
        // A new playlist has no selection, so an automatic advance picks row 0.
        playlist.moveNext(AUTOMATIC);
        assertEquals("nothing selected: the first track", 0, playlist.getCurrentIndex());

        // OFF stops at either end.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.moveNext(AUTOMATIC));
        assertFalse(playlist.moveNext(MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.movePrevious());
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK plays an ended track again; the user's next moves on, round to the first.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // Under ONE_TRACK an automatic advance reports true but keeps index 2; a manual one from
        // the last of three rows wraps to 0.
        assertTrue(playlist.moveNext(AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveNext(MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // Under ALL_TRACKS, next from row 2 of 3 wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(playlist.moveNext(AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.movePrevious());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void identityHoldsAcrossBuildExpansionAndReload() throws Exception {
        // The arrays are in the order files, titles, descriptions, types, which is the order both
        // loadFromResources and addTracks take them.
        int[] arrays = {R.array.Audio586290_track_files, R.array.Audio586290_track_titles,
                R.array.Audio586290_track_descriptions, R.array.Audio586290_track_types};
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.uri = "Audio586290/playlist_1022859_622418_586290";
        Playlist built = builder.loadFromResources(app, arrays[0], arrays[1], arrays[2], arrays[3]).build();
        String[][] strings = new String[4][];
        for (int i = 0; i < 4; i++) {
            strings[i] = app.getResources().getStringArray(arrays[i]);
        }
        // Expanding the same raw strings under the built playlist's id and name must give a
        // playlist that is both the same playlist and equal to the built one.
        Playlist expanded = new Playlist.PlaylistExpander(built.id, built.name)
                .addTracks(strings[0], strings[1], strings[2], strings[3]).build();
        assertTrue(built.isSamePlaylist(expanded));
        assertTrue(built.isEqualTo(expanded));
        // Both the expanded and the reloaded playlists report as folder the part of the uri before
        // the slash.
        assertEquals("Audio586290", expanded.folder);

        // A selection, repeat mode and shuffled order are set before writing, so the file round
        // trip has to carry all three.
        built.setCurrentIndex(1);
        built.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        built.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        built.shuffle();
        // The playlist is written under the name "p.json" through the app context, and a fresh
        // loader reads that name back before createPlaylist rebuilds it.
        new Playlist.PlaylistLoader(built).write(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, "p.json");
        Playlist reloaded = loader.createPlaylist(app);
        assertTrue(built.isSamePlaylist(reloaded));
        assertTrue(built.isEqualTo(reloaded));
        // hasSameOrder shows that the shuffled order itself survived the reload, not just the set
        // of rows.
        assertTrue(built.hasSameOrder(reloaded));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, reloaded.repeatMode);
        assertEquals("Audio586290", reloaded.folder);

        // The same playlist, but not the same selection, nor the same order.
        assertFalse(built.isEqualTo(expanded));
        assertFalse(built.hasSameOrder(expanded));
        // isSamePlaylist ignores selection and order: the reloaded playlist, shuffled and with row
        // 1 selected, still matches the untouched expansion.
        assertTrue(reloaded.isSamePlaylist(expanded));
        // Another playlist, or none.
        assertFalse(built.isSamePlaylist(rows(3)));
        assertFalse(built.isSamePlaylist(null));
    }

    @Test
    public void theExpanderPutsEachFeedsAudioEpisodesInItsPlace() {
        // The feed has four items: an audio enclosure with an extra itunes:title, one with no
        // enclosure, one with a video enclosure, and one whose enclosure has no type. Only the
        // first and last must be kept. The plain title wins over itunes:title, and an enclosure
        // with no type still counts as audio.
        pages.put("/feed.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Feed</title><item><title>Episode 1</title><itunes:title>Not this</itunes:title>"
                + "<description>First</description><enclosure url=\"" + url("/1.mp3") + "\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Show notes</title><description>No enclosure</description></item>"
                + "<item><title>Video</title><enclosure url=\"" + url("/v.mp4") + "\" type=\"video/mp4\"/></item>"
                + "<item><title>Episode 2</title><enclosure url=\"" + url("/2.ogg") + "\"/></item></channel></rss>");
        // The feed row sits between two asset rows, and its episodes replace it in place, giving
        // a, Episode 1, Episode 2, b.
        Playlist playlist = new Playlist.PlaylistExpander("Test/playlist_feed", "Feed list").addTracks(
                new String[] {"a.ogg", url("/feed.xml"), "b.ogg"}, new String[] {"A", "The feed", "B"},
                new String[] {"", "", ""}, new String[] {"asset", "feed", "asset"}).build();

        List<String> urls = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            urls.add(playlist.getUrl(i));
            titles.add(playlist.getItem(i).title);
        }
        assertEquals(Arrays.asList("a.ogg", url("/1.mp3"), url("/2.ogg"), "b.ogg"), urls);
        assertEquals(Arrays.asList("A", "Episode 1", "Episode 2", "B"), titles);
        assertEquals("First", playlist.getItem(1).description);
        // An episode taken from the feed reports itself as downloadable.
        assertTrue(playlist.getItem(1).isDownloadable());
        // The playlist keeps the id and name given to the expander, not the feed's channel title
        // "Feed".
        assertEquals("Test/playlist_feed", playlist.id);
        assertEquals("Feed list", playlist.name);
    }

    @Test
    public void aFailedFeedGivesNoPlaylist() {
        // The page stops inside an open title, with no closing tags, so it cannot be parsed.
        pages.put("/broken.xml", "<rss><channel><item><title>Cut off");
        // All three cases must fail: a 404, a truncated document, and a server that has been
        // stopped. Each one makes build return null for the whole list, even though its asset row
        // is fine.
        assertNull(expand(url("/missing.xml")));
        assertNull(expand(url("/broken.xml")));
        // The address is taken before the stop, because url reads the port from the running
        // server.
        String gone = url("/feed.xml");
        server.stop(0);
        assertNull(expand(gone));
    }

    private static Playlist expand(String feed) {
        // The name is null, and the asset row comes first; a null result therefore shows that one
        // failed feed discards the whole list.
        return new Playlist.PlaylistExpander("Test/playlist_feed", null).addTracks(new String[] {"a.ogg", feed},
                new String[] {"A", "F"}, new String[] {"", ""}, new String[] {"asset", "feed"}).build();
    }
}
