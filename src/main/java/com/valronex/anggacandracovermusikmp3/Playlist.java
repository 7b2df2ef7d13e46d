/*
 * Keeps a fixed, unmodifiable list of AudioItems with a selected row and an optional shuffled
 * permutation of the rows. moveNext and movePrevious find the selection in the current play order
 * and step along it, wrapping or stopping by repeat mode. PlaylistBuilder copies rows from
 * resource arrays and drops feeds, and PlaylistExpander fetches each feed over HTTP and puts the
 * parsed RSS episodes in its place. PlaylistLoader saves everything as JSON and reads it back,
 * checking the saved order and selection. The selection and order live in volatile fields changed
 * under this object's lock.
 */
package com.valronex.anggacandracovermusikmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A list of tracks with a selection, a play order and the repeat and shuffle modes.
 * <p>
 * Rows keep their places: indices are the positions shown in the list. Shuffling only changes the
 * order in which next and previous visit them. A playlist is known by its id, the storage key the
 * screen gives its builder ("AudioNNN/playlist_..."), which the expanded and the reloaded copies
 * keep. The part of the id before its last "/" names the asset folder of its bundled files.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** Why the selection moves on: MANUAL for the user's next, AUTOMATIC when a track ended. */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    /** AUTOMATIC: built by the app from its resources and feeds. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Counter behind assignNextId; the first number it hands out is 1.
     */
    private static final AtomicInteger lastId = new AtomicInteger();
    /**
     * One generator shared by all playlists, used only by shuffle().
     */
    private static final Random random = new Random();

    /**
     * The playlist's identity: isSamePlaylist compares only this, and the constructor derives
     * folder from it.
     */
    public final String id;
    public String name;
    public String description;
    public String author;
    public String imageUri;
    public String info;
    public String category;
    public String defaultFeed;
    public boolean feedsOnly;
    public String baseUri;
    /**
     * Starts equal to id; fromJson may restore a different saved value.
     */
    public String uri;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String activityClassName;
    /** Asset folder of the bundled files, null when they sit at the top of assets/. */
    public String folder;
    /**
     * Volatile because other threads write these public fields without the lock that moveNext and
     * movePrevious hold while reading them.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Not saved; never null. */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * An unmodifiable copy made in the constructor, so rows and their indices never change for the
     * life of this playlist, and a caller's later edits to its own list do not reach here.
     */
    private final List<AudioItem> items;
    /**
     * Only setCurrentIndex, moveNext and movePrevious change it, and each leaves it at -1 or a
     * valid row.
     */
    private volatile int currentIndex = -1;
    /** The shuffled play order (a permutation of the indices), null until shuffle() runs. */
    private volatile int[] shuffledOrder;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.uri = id;
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        this.folder = folderOf(id);
    }

    /** "Audio586290/playlist_1" gives "Audio586290"; an id without "/" gives null. */
    private static String folderOf(String id) {
        // lastIndexOf takes the last slash, so "a/b/c" gives "a/b"; slash > 0 also makes "/x" give
        // null.
        int slash = (id != null) ? id.lastIndexOf('/') : -1;
        return (slash > 0) ? id.substring(0, slash) : null;
    }

    /** A new number each call, unique in this process. */
    public static int assignNextId() {
        return lastId.incrementAndGet();
    }

    /**
     * True when one of the track types is a feed, so the playlist must be expanded by its manager.
     * Reads the two arrays only.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // The loop runs over the types array; a files array with fewer rows is read as "" past its
        // end.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Type.parse(types[i], entry(files, i)) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    private static String entry(String[] array, int i) {
        // Returns "" for a missing array, a row past its end or a null entry, and trims the rest,
        // so the four arrays need not be the same length.
        return (array != null && i < array.length && array[i] != null) ? array[i].trim() : "";
    }

    /** The track of row i of the four arrays. */
    private static AudioItem trackAt(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        String file = entry(files, i);
        // The url is the trimmed file entry, and the type is parsed from the type entry together
        // with that file.
        return new AudioItem(file, entry(titles, i), entry(descriptions, i), AudioItem.Type.parse(entry(types, i), file));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Null for an invalid index. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /** The first index whose item equals item (AudioItem.areEqual), or -1. */
    public int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                if (AudioItem.areEqual(items.get(i), item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The first index whose item has this url, or -1. */
    public int indexOfUrl(String url) {
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                if (url.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** -1 when nothing is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects a row; -1 clears the selection and any other invalid index is ignored. */
    public void setCurrentIndex(int index) {
        // With 3 rows, 2 selects the third row, -1 clears the selection, and 3 or -2 leave it as
        // it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /** Null when nothing is selected. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, so with nothing selected no row counts as current.
        return index != -1 && index == currentIndex;
    }

    /**
     * A fresh array on each call, so callers may keep or change it.
     */
    private int[] identityOrder() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /** The order next and previous follow; shuffles first when SHUFFLE has no order yet. */
    private synchronized int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int[] order = shuffledOrder;
            // A missing order, or one whose length differs from the rows, is replaced by a new
            // shuffle; otherwise the same order is reused on every step, so next and previous walk
            // a stable sequence.
            if (order == null || order.length != items.size()) {
                shuffle();
                order = shuffledOrder;
            }
            return order;
        }
        // SEQUENTIAL ignores shuffledOrder but keeps it, so switching back to SHUFFLE resumes the
        // earlier order.
        return identityOrder();
    }

    /**
     * Linear search; gives -1 when index is -1 or not in the order, and the callers treat that as
     * nothing selected.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects the next track in play order; with nothing selected, the first. A track that ended
     * (not MANUAL) under ONE_TRACK stays selected. At the end, OFF stops (returns false and keeps
     * the selection); the other modes go back to the first track.
     */
    public synchronized boolean moveNext(AdvanceReason reason) {
        int[] order = playOrder();
        // An empty playlist never gets a selection.
        if (order.length == 0) {
            return false;
        }
        // Example: with order [1, 2, 0] and row 0 selected, the position is 2, the end.
        // ALL_TRACKS, or ONE_TRACK with MANUAL, wraps to row 1; OFF returns false with row 0 still
        // selected.
        int position = positionOf(order, currentIndex);
        // Nothing selected picks the first row in play order even under ONE_TRACK, because this
        // check comes before the repeat check.
        if (position == -1) {
            currentIndex = order[0];
            return true;
        }
        // Only a non-MANUAL advance repeats; a manual next under ONE_TRACK moves on as under
        // ALL_TRACKS, wrapping at the end.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = order[0];
        return true;
    }

    /**
     * Selects the previous track in play order; with nothing selected, the first. At the start,
     * OFF stays (returns false); the other modes go to the last track.
     */
    public synchronized boolean movePrevious() {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        int position = positionOf(order, currentIndex);
        if (position == -1) {
            currentIndex = order[0];
            return true;
        }
        if (position > 0) {
            currentIndex = order[position - 1];
            return true;
        }
        // Example: 4 rows in SEQUENTIAL with row 0 selected: OFF returns false, while ALL_TRACKS
        // and ONE_TRACK both go to row 3.
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = order[order.length - 1];
        return true;
    }

    /**
     * Makes a new random play order that starts with the selected track. The rows and the mode
     * field stay as they are.
     */
    public synchronized void shuffle() {
        int[] order = identityOrder();
        int start = 0;
        if (isValidIndex(currentIndex)) {
            // Swapping the selected row to the front works because the array is still the
            // identity: with row 2 of 4 selected, [0, 1, 2, 3] becomes [2, 1, 0, 3].
            order[currentIndex] = 0;
            order[0] = currentIndex;
            start = 1;
        }
        // Fisher-Yates over positions start to n-1 keeps a selected track first. With start 1 and
        // 4 rows, i = 3 swaps with a position in 1..3 and i = 2 with one in 1..2; the loop stops
        // before i = 1, whose range holds one position. With nothing selected start is 0 and every
        // position moves; an empty playlist gets an empty order.
        for (int i = order.length - 1; i > start; i--) {
            int j = start + random.nextInt(i - start + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // The new order is published in one write; the selection is not moved, so it now sits at
        // position 0.
        shuffledOrder = order;
    }

    /** The order as it stands, without shuffling. */
    private int[] currentOrder() {
        // Unlike playOrder this never creates an order, so comparing playlists changes neither of
        // them.
        int[] order = shuffledOrder;
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
            return order;
        }
        return identityOrder();
    }

    /** The same playlist, by id, whatever its contents; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, itself included; isEqualTo and hasSameOrder still accept the
        // same object through their this == other check.
        return other != null && id != null && id.equals(other.id);
    }

    private boolean hasSameItems(Playlist other) {
        // Compares row by row, so the same tracks in another row order count as different.
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areEqual(items.get(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist with the same items and the same selection. */
    public boolean isEqualTo(Playlist other) {
        // Rows must match one for one, so equal indices mean the same track; two copies with
        // nothing selected also count as equal.
        return this == other || (isSamePlaylist(other) && hasSameItems(other)
                && currentIndex == other.getCurrentIndex());
    }

    /** The same playlist with the same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // currentOrder falls back to the identity, so a SEQUENTIAL copy and a SHUFFLE copy with no
        // order yet compare as the same order.
        return this == other || (isSamePlaylist(other) && hasSameItems(other)
                && Arrays.equals(currentOrder(), other.currentOrder()));
    }

    /**
     * Builds a playlist straight from a screen's four string arrays. Feed entries are left out;
     * those need a PlaylistExpander.
     */
    public static class PlaylistBuilder {
        /** The storage key, which becomes the playlist's id. */
        public String uri;
        /**
         * A null in any of these three leaves the Playlist's own default in build().
         */
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        /**
         * loadFromResources appends to this list, so loading twice gives both sets of rows.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        /** Adds one track per entry of the files array; returns this builder. */
        public PlaylistBuilder loadFromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            // Feed rows are dropped, so later rows move up: files [a, feed, b] give a at row 0 and
            // b at row 1.
            for (int i = 0; i < files.length; i++) {
                AudioItem item = trackAt(files, titles, descriptions, types, i);
                if (item.type != AudioItem.Type.FEED) {
                    items.add(item);
                }
            }
            return this;
        }

        public Playlist build() {
            // Without a uri the id is "playlist_" plus a fresh number, such as "playlist_7"; it
            // has no slash, so folder is null.
            Playlist playlist = new Playlist((uri != null) ? uri : "playlist_" + assignNextId(), items);
            if (source != null) {
                playlist.source = source;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // Copied as it is, null included.
            playlist.activityClassName = activityClassName;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the four arrays on a worker thread, fetching each feed entry over
     * HTTP and putting its episodes (one per RSS item with an audio enclosure) in its place.
     * build() returns null when a feed cannot be fetched or read, or when cancelled.
     */
    public static class PlaylistExpander {
        /**
         * These limits apply to each feed's connection separately.
         */
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        private enum Phase {
            PENDING,
            FETCHING,
            MERGING,
            FINISHED
        }

        private final String id;
        private final String name;
        public String description;
        public String author;
        public String imageUri;
        public String info;
        public String category;
        public String defaultFeed;
        /** When true, only the feeds' episodes are kept. */
        public boolean feedsOnly;
        public String baseUri;

        /**
         * Empty until addTracks, so build() without it gives an empty playlist; the other three
         * arrays may stay null, which entry() reads as "".
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Volatile so isFetching and isMerging, called on another thread, see the worker's
         * changes.
         */
        private volatile Phase phase = Phase.PENDING;
        /**
         * Set by cancel() from another thread and checked between feeds, between parse events and
         * before returning.
         */
        private volatile boolean cancelled;
        /**
         * The feed connection in flight, or null; it is published so cancel() on another thread
         * can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Replaces any earlier arrays rather than adding to them; the arrays are kept as given and
         * only read when build() runs.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = (files != null) ? files : new String[0];
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public Playlist build() {
            try {
                phase = Phase.FETCHING;
                // One entry per row: the fetched episodes for a feed row, null for any other row.
                List<List<AudioItem>> episodes = new ArrayList<List<AudioItem>>();
                // Feeds are fetched one after another, each blocking until it finishes or times
                // out.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = trackAt(files, titles, descriptions, types, i);
                    episodes.add((item.type == AudioItem.Type.FEED) ? fetchFeed(item.url) : null);
                }
                // The build has to stop here on cancel, because an early stop leaves episodes
                // shorter than files and the merge below would read past its end.
                if (cancelled) {
                    return null;
                }

                phase = Phase.MERGING;
                List<AudioItem> items = new ArrayList<AudioItem>();
                // Example: rows [a.mp3, feed, b.mp3] whose feed has episodes e1 and e2 give [a,
                // e1, e2, b], or [e1, e2] with feedsOnly. A feed row is never kept itself, even
                // when its feed had no episodes.
                for (int i = 0; i < files.length; i++) {
                    if (episodes.get(i) != null) {
                        items.addAll(episodes.get(i));
                    } else if (!feedsOnly) {
                        items.add(trackAt(files, titles, descriptions, types, i));
                    }
                }
                // The new playlist keeps its own defaults for repeat, shuffle, source and activity
                // class; only the fields below are copied.
                Playlist playlist = new Playlist(id, items);
                playlist.name = name;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUri = imageUri;
                playlist.info = info;
                playlist.category = category;
                playlist.defaultFeed = defaultFeed;
                playlist.feedsOnly = feedsOnly;
                playlist.baseUri = baseUri;
                // A cancel that lands during the merge still discards the result.
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } catch (RuntimeException e) {
                // cancel() closes the connection from another thread, which can also end the
                // fetch with an unchecked exception; only then is it a plain stop.
                if (!cancelled) {
                    throw e;
                }
                return null;
            } finally {
                // Runs on every exit, including the early returns and a rethrown exception, so
                // isFetching and isMerging are false afterwards.
                phase = Phase.FINISHED;
            }
        }

        private List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // The connection is published before the cancelled check. A cancel() that comes
            // earlier is seen by the check, and one that comes later finds this connection and
            // disconnects it.
            connection = conn;
            try {
                if (cancelled) {
                    // An empty list rather than null, so the row still counts as a feed; build()
                    // then sees the flag and returns null.
                    return Collections.emptyList();
                }
                conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                conn.setReadTimeout(READ_TIMEOUT_MILLIS);
                // getResponseCode opens the connection and waits for the status within the two
                // timeouts; any status other than 200 becomes an IOException and fails the build.
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " from " + feedUrl);
                }
                InputStream in = conn.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting so that a later cancel() does not reach a
                // connection that is already done.
                connection = null;
                conn.disconnect();
            }
        }

        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            // With a null encoding the parser works out the encoding from the document itself.
            parser.setInput(in, null);
            boolean inItem = false;
            // Only the item's direct children, one level below this depth, are read. In rss,
            // channel, item the item is at depth 3 and its title at depth 4, so the channel's own
            // title and titles nested deeper inside an item are ignored.
            int itemDepth = 0;
            String title = null;
            String itemDescription = null;
            String url = null;
            int event = parser.getEventType();
            // A cancel ends the loop with the episodes found so far; build() discards them because
            // the flag is set.
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                // Only un-prefixed RSS elements count; itunes:title and the like are skipped.
                boolean rss = parser.getNamespace() == null || "".equals(parser.getNamespace());
                if (event == XmlPullParser.START_TAG && rss) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = true;
                        itemDepth = parser.getDepth();
                        // Cleared for each item so the previous item's values never carry over.
                        title = null;
                        itemDescription = null;
                        url = null;
                    } else if (inItem && parser.getDepth() == itemDepth + 1) {
                        if ("title".equals(tag)) {
                            // nextText leaves the parser on the closing tag, so the following
                            // next() continues after the element.
                            title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            itemDescription = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            String type = parser.getAttributeValue(null, "type");
                            String enclosureUrl = parser.getAttributeValue(null, "url");
                            // The first enclosure with a url and an audio type wins. A missing
                            // type counts as audio, "audio/mpeg" passes and "video/mp4" does not;
                            // the prefix check is case-sensitive.
                            if (url == null && enclosureUrl != null
                                    && (type == null || type.trim().startsWith("audio/"))) {
                                url = enclosureUrl.trim();
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && rss && inItem && "item".equals(parser.getName())) {
                    inItem = false;
                    // An item becomes an episode only with a non-empty url, and a missing title or
                    // description is stored as "".
                    if (url != null && !"".equals(url)) {
                        episodes.add(new AudioItem(url, (title != null) ? title.trim() : "",
                                (itemDescription != null) ? itemDescription.trim() : "", AudioItem.Type.REMOTE_FILE));
                    }
                }
                event = parser.next();
            }
            return episodes;
        }

        /** Stops the build; any connection in progress is closed. */
        public void cancel() {
            // The flag is set first, so by the time the disconnect makes the fetch fail, build()
            // already sees the stop.
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFetching() {
            return phase == Phase.FETCHING;
        }

        public boolean isMerging() {
            return phase == Phase.MERGING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder. read() also takes the file's
     * modification time, for the managers' stale check.
     */
    public static class PlaylistLoader {
        public enum State {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a read or write. */
        public volatile State state = State.IDLE;
        /** Modification time of the file read, in ms since the epoch. */
        public long lastModifiedMillis;

        private final Playlist playlist;
        /**
         * The parsed file, kept between read() and createPlaylist(); read() must succeed first.
         */
        private JSONObject json;

        /** A loader for reading. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader for writing the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            // Null for a reading loader; write() needs a loader made with a playlist.
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none and IOException when it
         * cannot be read or is not a playlist. Returns early, state CANCELLED, when cancelled.
         */
        public void read(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                File file = context.getFileStreamPath(filename);
                InputStream in = context.openFileInput(filename);
                String text;
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancel is checked between 8192-byte chunks. The bytes are decoded only after
                    // the loop, so a multi-byte UTF-8 character split across two chunks still
                    // decodes correctly.
                    while ((count = in.read(buffer)) != -1 && state != State.CANCELLED) {
                        bytes.write(buffer, 0, count);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                // A cancelled read returns without error and replaces neither json nor
                // lastModifiedMillis.
                if (state == State.CANCELLED) {
                    return;
                }
                // Taken only once the bytes are in and no cancel came.
                lastModifiedMillis = file.lastModified();
                json = new JSONObject(text);
                // A cancel that arrives during parsing keeps CANCELLED, though json has already
                // been replaced.
                if (state != State.CANCELLED) {
                    state = State.LOADED;
                }
            } catch (JSONException e) {
                // Text that is not a JSON object fails even after a cancel, and is reported as an
                // IOException so callers catch a single type.
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                // A cancelled read that then hits an I/O error keeps CANCELLED, letting the caller
                // tell a stop from a failure; the error is still thrown.
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
                throw e;
            }
        }

        /** A new playlist from what read() found. */
        public Playlist createPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist read");
            }
            try {
                // Each call builds a new, separate Playlist from the same json.
                return fromJson(json);
            } catch (JSONException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Writes the playlist, through a temporary file that then replaces the old one. Throws
         * IOException on failure, and when cancelled before the old file is replaced.
         */
        public void write(Context context, String filename) throws IOException {
            state = State.SAVING;
            // The temporary file sits in the same files folder as the target, and its name is the
            // target's plus ".tmp".
            String tempName = filename + ".tmp";
            File temp = context.getFileStreamPath(tempName);
            try {
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                // MODE_PRIVATE without append overwrites a temporary file left by an earlier
                // failed write.
                OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // Checked after the data is written but before the rename, so a cancel up to this
                // point leaves the old file as it was.
                if (state == State.CANCELLED) {
                    throw new IOException("Saving " + filename + " was cancelled");
                }
                if (!temp.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Cannot replace " + filename);
                }
                // A cancel after the rename is overwritten here, since the new file is already in
                // place.
                state = State.SAVED;
            } catch (JSONException e) {
                // Each failure path tries to delete the temporary file, so the old file under the
                // target name stays the saved playlist.
                temp.delete();
                state = State.FAILED;
                throw new IOException("Cannot write " + filename, e);
            } catch (IOException e) {
                temp.delete();
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isReading() {
            return state == State.LOADING;
        }

        public boolean isWriting() {
            return state == State.SAVING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("version", 1);
            // putOpt leaves a key out when its value is null, and string() in fromJson reads a
            // missing key as null. So null fields come back as null, except uri and folder, which
            // fall back to the id and its folder.
            json.putOpt("id", playlist.id);
            json.putOpt("name", playlist.name);
            json.putOpt("uri", playlist.uri);
            json.putOpt("source", (playlist.source != null) ? playlist.source.name() : null);
            json.putOpt("activityClassName", playlist.activityClassName);
            json.putOpt("folder", playlist.folder);
            json.putOpt("description", playlist.description);
            json.putOpt("author", playlist.author);
            json.putOpt("imageUri", playlist.imageUri);
            json.putOpt("info", playlist.info);
            json.putOpt("category", playlist.category);
            json.putOpt("defaultFeed", playlist.defaultFeed);
            json.put("feedsOnly", playlist.feedsOnly);
            json.putOpt("baseUri", playlist.baseUri);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // -1 is written as it is when nothing is selected.
            json.put("currentIndex", playlist.getCurrentIndex());
            // Saved whatever the shuffle mode, so a playlist in SEQUENTIAL keeps its shuffled
            // order across a reload.
            int[] order = playlist.shuffledOrder;
            if (order != null) {
                JSONArray orderJson = new JSONArray();
                for (int index : order) {
                    orderJson.put(index);
                }
                json.put("order", orderJson);
            }
            JSONArray itemsJson = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                // put with a null value leaves the key out, and optString reads a missing key as
                // "", so a null title, artist or other text comes back as "".
                itemJson.put("url", item.url);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("type", item.type.name());
                itemsJson.put(itemJson);
            }
            json.put("items", itemsJson);
            return json;
        }

        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // A file without items or id fails here, and createPlaylist reports it as an
            // IOException.
            JSONArray itemsJson = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                String url = itemJson.optString("url");
                // The type goes back through Type.parse with the url, as rows from resources do.
                AudioItem item = new AudioItem(url, itemJson.optString("title"), itemJson.optString("description"),
                        AudioItem.Type.parse(itemJson.optString("type"), url));
                item.artist = itemJson.optString("artist");
                item.album = itemJson.optString("album");
                item.year = itemJson.optString("year");
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), items);
            playlist.name = string(json, "name");
            // An absent uri, which toJson writes when uri was null, falls back to the id.
            playlist.uri = json.has("uri") ? string(json, "uri") : playlist.id;
            playlist.activityClassName = string(json, "activityClassName");
            // An absent folder keeps the one the constructor derived from the id, so a saved null
            // folder is derived again: id "A/b" gives "A".
            if (json.has("folder")) {
                playlist.folder = string(json, "folder");
            }
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.imageUri = string(json, "imageUri");
            playlist.info = string(json, "info");
            playlist.category = string(json, "category");
            playlist.defaultFeed = string(json, "defaultFeed");
            playlist.feedsOnly = json.optBoolean("feedsOnly");
            playlist.baseUri = string(json, "baseUri");
            // Unknown or missing names match no constant and leave the defaults AUTOMATIC, OFF and
            // SEQUENTIAL.
            for (PlaylistSource source : PlaylistSource.values()) {
                if (source.name().equals(json.optString("source"))) {
                    playlist.source = source;
                }
            }
            for (RepeatMode mode : RepeatMode.values()) {
                if (mode.name().equals(json.optString("repeatMode"))) {
                    playlist.repeatMode = mode;
                }
            }
            for (ShuffleMode mode : ShuffleMode.values()) {
                if (mode.name().equals(json.optString("shuffleMode"))) {
                    playlist.shuffleMode = mode;
                }
            }
            JSONArray orderJson = json.optJSONArray("order");
            // The saved order is used only when it has one entry per row and is a permutation of
            // the rows. For 3 rows, [2, 0, 1] sorts to [0, 1, 2] and is kept, while [0, 0, 2] is
            // dropped, leaving shuffledOrder null for a later shuffle.
            if (orderJson != null && orderJson.length() == items.size()) {
                int[] order = new int[orderJson.length()];
                for (int i = 0; i < order.length; i++) {
                    order[i] = orderJson.getInt(i);
                }
                int[] sorted = order.clone();
                Arrays.sort(sorted);
                if (Arrays.equals(sorted, playlist.identityOrder())) {
                    playlist.shuffledOrder = order;
                }
            }
            // A missing index gives -1, and setCurrentIndex drops one out of range, so a saved 5
            // for 3 rows leaves nothing selected.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
