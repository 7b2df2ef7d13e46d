/*
 * Groups two Robolectric suites under Enclosed. Screens runs once per screen with TestArrays as a
 * shadow and asks for track info on a bundled track and on a stream added as playlist row 1.
 * StatsPage calls RemoteMetadataTask.doInBackground directly to pin down which pages give
 * ShoutcastStats and which give null. Both use Page, a local HTTP server: a test sets its body and
 * status, then reads hits and path to see whether the code fetched and where. Dialog listeners run
 * only when the main looper is idled.
 */
package com.valronex.anggacandracovermusikmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info, asked for through a row's context menu: a bundled track's tags, a live stream's
 * Shoutcast statistics (read from a page served on 127.0.0.1), and the page parse's failures.
 */
@RunWith(Enclosed.class)
public class TrackInfoTest {

    /**
     * The same three screens as ScreenTest. This is a plain static helper so that the parameters
     * method in Screens can return it.
     */
    static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio586290"}, {"Audio586307"}, {"Audio586309"}});
    }

    /** The entry with the given title in a row's context menu, or null when the menu does not offer it. */
    static MenuItem entry(Activity activity, int row, int title) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills a new ContextMenuBuilder the way a long press would, but shows no dialog. A row
        // with no bound view holder gives null here, and the call throws NullPointerException.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matched on the visible text, so the title resource must resolve to exactly the menu
            // entry's string.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Clicks the latest dialog's OK button and lets its listener run. */
    static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latest dialog must be the support AlertDialog, unlike the android.app one in
        // ScreenTest, or the cast fails.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's playlist becomes its first bundled track, then a live stream "Radio" at url. */
    static void streamPlaylist(Context context, String screen, String url) throws Exception {
        // Worked: the playlist becomes two rows, row 0 with the shipped first track's four fields
        // and row 1 {url, "Radio", "A live stream", "stream"}. This must run before the screen
        // opens.
        TestArrays.put(screen, TestArrays.firstRow(context.getResources(), screen), new String[]{url, "Radio", "A live stream", "stream"});
    }

    static int resId(Class<?> type, String name) throws Exception {
        // Reads a public static int field by reflection, so names built at run time resolve. A
        // missing name throws NoSuchFieldException.
        return type.getField(name).getInt(null);
    }

    /** A page served on 127.0.0.1 at every path; counts the requests and keeps the last path. */
    static final class Page implements HttpHandler {
        final HttpServer server;
        /**
         * handle runs on the server's threads while the test thread sets and reads these fields,
         * so they are atomic or volatile.
         */
        final AtomicInteger hits = new AtomicInteger();
        volatile String body = "";
        volatile int status = 200;
        volatile String path;

        Page() throws IOException {
            // Port 0 lets the system choose a free port, and url() reads the actual port back. A
            // backlog of 0 uses the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this);
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            hits.incrementAndGet();
            // Only the path is kept, without the query, so tests can check it against "/7.html".
            path = exchange.getRequestURI().getPath();
            // The body and status are read on each request, so changing them between asks affects
            // only the next fetch.
            byte[] bytes = body.getBytes("UTF-8");
            // The status is sent with the body even when it is an error such as 404, and the
            // length is given exactly.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    @Config(shadows = TestArrays.class)
    public static class Screens {

        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> parameters() {
            return screens();
        }

        private final String screen;
        private Host host;
        private Page page;

        public Screens(String screen) {
            this.screen = screen;
        }

        @Before
        public void setUp() throws Exception {
            host = new Host();
        }

        @After
        public void tearDown() {
            // Only the stream tests create a Page. stop(0) closes the server without waiting.
            if (page != null) {
                page.server.stop(0);
            }
        }

        private String[] array(String kind) throws Exception {
            // Reads through the shadow, so after streamPlaylist it returns the test's arrays.
            return host.app.getResources().getStringArray(resId(R.array.class, screen + "_track_" + kind));
        }

        /** Asks for a row's track info through its context menu and lets the lookup finish. */
        private Dialog askInfo(Activity activity, int row) throws Exception {
            // Android prepares a managed dialog on every show, Robolectric only when it creates one:
            // drop the info dialog (id 2) so that its next show prepares it.
            activity.removeDialog(2);
            // Calls the handler directly with the item that entry built, and requires it to report
            // the selection handled. A menu without the entry passes null.
            assertTrue(activity.onContextItemSelected(entry(activity, row, R.string.audio_context_menu_track_info)));
            host.run();
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            Dialog info = ShadowDialog.getLatestDialog();
            // The progress dialog came first and is removed (Robolectric's removeDialog does not dismiss it).
            assertTrue(info.isShowing() && shown.get(shown.lastIndexOf(info) - 1) instanceof ProgressDialog);
            assertNull(shadowOf(activity).getDialogById(3));
            return info;
        }

        /** A section's text, or null when it is hidden; its heading and line go with it. */
        private static String section(Dialog info, String name) throws Exception {
            View text = info.findViewById(resId(R.id.class, name + "_text"));
            for (String part : new String[]{"_heading", "_line"}) {
                // The section name is the assertion message, so a heading or line whose visibility
                // differs from its text names its section.
                assertEquals(name, text.getVisibility(), info.findViewById(resId(R.id.class, name + part)).getVisibility());
            }
            // Any visibility other than VISIBLE, whether GONE or INVISIBLE, counts as hidden.
            return (text.getVisibility() == View.VISIBLE) ? ((TextView) text).getText().toString() : null;
        }

        private static String title(Dialog info) {
            return ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        }

        @Test
        public void bundledTrackShowsItsTags() throws Exception {
            // Tagged like the bundled files: artist, album and year, no title.
            AssetFileDescriptor afd = host.app.getAssets().openFd(screen + "/" + array("files")[0]);
            // The tags are registered under a DataSource built from the asset's descriptor, offset
            // and length. ShadowMediaMetadataRetriever returns them only for an equal data source.
            DataSource file = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Waves");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            // The screen opens only after the tags are registered.
            Activity activity = Launcher.open(host, screen);

            Dialog info = askInfo(activity, 0);
            // With no title tag, the dialog title comes from the titles array.
            assertEquals(array("titles")[0], title(info));
            assertEquals("The Testers", section(info, "artist"));
            assertEquals("Sine Waves", section(info, "album"));
            assertEquals("2024", section(info, "year"));
            assertNull(section(info, "shoutcast"));
            assertEquals(array("descriptions")[0], section(info, "description"));
        }

        @Test
        public void streamShowsItsStatsReadAnewEachTime() throws Exception {
            page = new Page();
            // The fields are read in the order StatsPage checks: 12 current listeners, status 1,
            // 45 peak, 100 max, 10 unique, 128 bitrate, then the song. The current-listeners line
            // takes 12 and 10.
            page.body = "<html><body>12,1,45,100,10,128,Artist - Song</body></html>";
            streamPlaylist(host.app, screen, page.url("/stream"));
            Activity activity = Launcher.open(host, screen);

            Dialog info = askInfo(activity, 1);
            // The stream's title is the row title, a blank line, then the song from the stats
            // page.
            assertEquals("Radio\n\nArtist - Song", title(info));
            assertEquals(activity.getString(R.string.metadata_status_online) + "\n"
                    + activity.getString(R.string.metadata_current_listeners, 12, 10) + "\n"
                    + activity.getString(R.string.metadata_peak_listeners, 45) + "\n"
                    + activity.getString(R.string.metadata_max_listeners, 100) + "\n"
                    + activity.getString(R.string.metadata_bitrate, 128), section(info, "shoutcast"));
            assertNull(section(info, "artist"));
            assertNull(section(info, "album"));
            assertNull(section(info, "year"));
            assertEquals("A live stream", section(info, "description"));
            // Stats come from /7.html on the stream's host, not from the stream path "/stream".
            assertEquals("/7.html", page.path);

            clickOk();
            page.body = "<html><body>3,0,7,100,2,64,Another Song</body></html>";
            info = askInfo(activity, 1);
            // Two hits means every ask fetches again: nothing is cached after a success.
            assertEquals(2, page.hits.get());
            assertEquals("Radio\n\nAnother Song", title(info));
            // Status 0 reads as offline; 3 current and 2 unique fill the listeners line.
            assertTrue(section(info, "shoutcast").startsWith(activity.getString(R.string.metadata_status_offline) + "\n"
                    + activity.getString(R.string.metadata_current_listeners, 3, 2) + "\n"));
        }

        @Test
        public void streamWithBrokenStatsPageShowsThePlainTitleAndIsNotAskedAgain() throws Exception {
            page = new Page();
            page.body = "<html><body>Invalid resource</body></html>";
            streamPlaylist(host.app, screen, page.url("/stream"));
            Activity activity = Launcher.open(host, screen);

            for (int ask = 0; ask < 2; ask++) {
                Dialog info = askInfo(activity, 1);
                assertEquals("Radio", title(info));
                assertNull(section(info, "shoutcast"));
                assertEquals("A live stream", section(info, "description"));
                // Still 1 after the second ask: after a page fails, the same stream is not fetched
                // again.
                assertEquals(1, page.hits.get());
                clickOk();
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class StatsPage {

        private static Object stats(String streamUrl) {
            // Runs the lookup on the test thread with no listener. The cast picks the constructor
            // that takes a BackgroundLoader.Listener.
            return new RemoteMetadataTask((BackgroundLoader.Listener) null).doInBackground(streamUrl);
        }

        @Test
        public void pageParse() throws Exception {
            Page page = new Page();
            try {
                // A bare body with no HTML parses too. The song keeps its comma because everything
                // after the sixth comma is the title.
                page.body = "12,1,45,100,10,128,Artist, Song";
                // Even a stream URL with path "/;" is read at /7.html.
                ShoutcastStats stats = (ShoutcastStats) stats(page.url("/;"));
                assertEquals("/7.html", page.path);
                assertEquals("12 1 45 100 10 128 Artist, Song", stats.currentListeners + " " + stats.streamStatus + " "
                        + stats.peakListeners + " " + stats.maxListeners + " " + stats.uniqueListeners + " "
                        + stats.bitrate + " " + stats.getSongTitle());
                // Not numbers, too few fields, an error status: no stats.
                for (String body : new String[]{"<html><body>Invalid resource</body></html>", "<html><body>12,1,45,100,10</body></html>"}) {
                    page.body = body;
                    assertNull(body, stats(page.url("/stream")));
                }
                page.body = "12,1,45,100,10,128,Song";
                // A body that would parse still gives null when the status is 404.
                page.status = 404;
                assertNull(stats(page.url("/stream")));
            } finally {
                page.server.stop(0);
            }
            // Nothing listens on the port: no stats.
            ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            closed.close();
            assertNull(stats("http://127.0.0.1:" + closed.getLocalPort() + "/stream"));
        }
    }
}
