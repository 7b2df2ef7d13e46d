package com.valronex.anggacandracovermusikmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads title, artist, album and year of a bundled file, opened by the caller with
 * getAssets().openFd. The result is an AudioItem holding them, or null when they cannot be read.
 * The file descriptor is closed when done.
 */
final class AssetMetadataTask extends BackgroundLoader<AssetFileDescriptor> {

    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    AssetMetadataTask(TrackDetailsListener detailsListener) {
        this(TrackDetails.listenerFor(detailsListener));
    }

    @Override
    Object load(AssetFileDescriptor afd) throws Exception {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return readMetadata(retriever, "");
            } finally {
                retriever.release();
            }
        } finally {
            afd.close();
        }
    }

    /** An item of the retriever's title, artist, album and year, each "" when absent. */
    static AudioItem readMetadata(MediaMetadataRetriever retriever, String url) {
        AudioItem info = new AudioItem(url,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), "", null);
        info.artist = trimmedOrEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = trimmedOrEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = trimmedOrEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return info;
    }

    private static String trimmedOrEmpty(String metadata) {
        return (metadata != null) ? metadata.trim() : "";
    }
}
