/*
 * Turns a stream url into listener statistics. load derives the server's /7.html address and
 * fetches it over HTTP with timeouts and a browser user agent. It hands the text to parse, which
 * pulls out six integers and a song title. Unsuitable urls, answers other than 200 and unparsable
 * pages give null, while I/O exceptions are thrown out of load. isCancelled is checked before the
 * request, during reading and before parsing, so a cancelled task also gives null. The
 * TrackCallback constructor adapts the generic Listener so that callers always receive a
 * ShoutcastStats, and get the shared empty instance after the error has been reported.
 */
package com.valronex.anggacandracovermusikmp3;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the Shoutcast statistics page (/7.html, on the same host and port) of a live stream's
 * server. The result is a ShoutcastStats, or null when the page could not be read or parsed.
 */
final class RemoteMetadataTask extends BackgroundLoader<String> {

    /** The callback of the per-item track-info classes: an error (with the stream url), then the stats. */
    interface TrackCallback {
        void onTrackLoaded(ShoutcastStats stats);

        void onError(String url, int errorLevel);
    }

    /** Error level given to TrackCallback.onError when the page could not be read or parsed. */
    private static final int ERROR_NO_STATS = -1;
    /**
     * Applied separately to connecting and to each read, so a slow server can keep the task busy
     * for well over ten seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /** A server that answers with audio instead of the page is not read to its end. */
    private static final int MAX_CHARS = 8192;

    RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    /** A failed lookup first calls onError with the stream url, then onTrackLoaded with empty stats. */
    RemoteMetadataTask(final TrackCallback callback) {
        this(new Listener() {
            @Override
            public void onLoadComplete(BackgroundLoader loader, Object state, Object result) {
                // state is cast to String, so the task must carry the stream url (or null) as its
                // state; any other type makes the cast throw.
                if (result == null) {
                    callback.onError((String) state, ERROR_NO_STATS);
                    // Substituting the shared instance means onTrackLoaded never gets null;
                    // callers compare with ShoutcastStats.empty() by reference to tell a failure
                    // from a page that reports real zeros.
                    result = ShoutcastStats.empty();
                }
                callback.onTrackLoaded((ShoutcastStats) result);
            }

            @Override
            public void onLoadCanceled(BackgroundLoader loader, Object state) {
                // Whoever cancels the task also closes the progress dialog.
            }
        });
    }

    @Override
    Object load(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        // Lower-casing with Locale.US keeps the check independent of the device language, so
        // "HTTP" passes as well.
        String protocol = stream.getProtocol().toLowerCase(Locale.US);
        // Other schemes such as file, and urls without a host, give null before any connection is
        // opened.
        if (!(protocol.equals("http") || protocol.equals("https")) || stream.getHost().length() == 0) {
            return null;
        }
        // For example http://host:8000/stream gives http://host:8000/7.html.
        URL statsUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers give the page to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Checking isCancelled first avoids the request entirely; getResponseCode is the call
            // that connects and waits for the headers.
            if (isCancelled() || connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // The length test runs before each read, so the text can pass MAX_CHARS by up to
                // 1023 chars; a cancel stops reading at the next chunk.
                while (!isCancelled() && page.length() < MAX_CHARS && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
                // A cancel during reading discards the partial page rather than parsing it.
                return isCancelled() ? null : parse(page.toString());
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,song title", alone or inside the page's body
     * tag. The title may itself hold commas. Anything else gives null.
     */
    private static ShoutcastStats parse(String page) {
        String text = page;
        String lower = page.toLowerCase(Locale.US);
        // For "<html><body>5,1,10,100,4,128,Artist - Song, Live</body></html>" the text kept is
        // "5,1,10,100,4,128,Artist - Song, Live"; a page with no body tag is used whole.
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body", start);
            text = page.substring(start, (end >= 0) ? end : page.length());
        }
        // Tags left inside the body are stripped before splitting, so they cannot end up in a
        // number field.
        text = text.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps every comma after the sixth in the title: the example gives 5, 1,
        // 10, 100, 4, 128 and "Artist - Song, Live".
        String[] fields = text.split(",", 7);
        // Six fields without a title are accepted; fewer means the text is not a stats line.
        if (fields.length < 6) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Any field that is not an integer, an empty one included, rejects the whole line.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String songTitle = (fields.length > 6) ? fields[6].trim() : "";
        return new ShoutcastStats(values[0], values[1], values[2], values[3], values[4], values[5],
                songTitle);
    }
}
