/*
 * Background loader that reads a track's tags with MediaMetadataRetriever. The source string
 * decides the data-source call: network URLs, file: URIs and plain paths each use a different
 * overload. AssetMetadataTask.readMetadata then turns the retriever's fields into the result.
 */
package com.valronex.anggacandracovermusikmp3;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads title, artist, album and year of a file given by path, file: URI or http(s) URL. The
 * result is an AudioItem holding them, or null when they cannot be read.
 */
final class UriMetadataTask extends BackgroundLoader<String> {

    UriMetadataTask(Listener listener) {
        super(listener);
    }

    /**
     * Lets callers pass a TrackDetailsListener directly; TrackDetails wraps it into the loader
     * listener.
     */
    UriMetadataTask(TrackDetailsListener detailsListener) {
        this(TrackDetails.listenerFor(detailsListener));
    }

    @Override
    Object load(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = url.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // Network sources use the overload that takes request headers. The map is empty,
                // so no extra headers are sent.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else if (lower.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(url).getPath());
            } else {
                retriever.setDataSource(url);
            }
            return AssetMetadataTask.readMetadata(retriever, url);
        } finally {
            // Released in every case, including when setDataSource throws; the exception still
            // propagates out of load.
            retriever.release();
        }
    }
}
