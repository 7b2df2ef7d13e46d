/*
 * Holds the artist, album and year copied from an AudioItem. It also turns a background metadata
 * task's result into a TrackDetailsListener call: an AudioItem result becomes details, and
 * anything else becomes null.
 */
package com.valronex.anggacandracovermusikmp3;

/**
 * What a file's own metadata says about a track; null values are shown as blank.
 */
final class TrackDetails {

    String artist;
    String album;
    String year;

    /**
     * Copies the three references as they are; null fields stay null here.
     */
    TrackDetails(AudioItem metadata) {
        artist = metadata.artist;
        album = metadata.album;
        year = metadata.year;
    }

    /**
     * A loader listener that gives a metadata task's result to the details listener, as null when
     * the file's metadata could not be read.
     */
    static BackgroundLoader.Listener listenerFor(final TrackDetailsListener detailsListener) {
        return new BackgroundLoader.Listener() {
            @Override
            public void onLoadComplete(BackgroundLoader loader, Object state, Object result) {
                // Any result that is not an AudioItem, null included, reaches the listener as null
                // details.
                detailsListener.onDetails(
                        (result instanceof AudioItem) ? new TrackDetails((AudioItem) result) : null);
            }

            // A cancelled task never calls the details listener.
            @Override
            public void onLoadCanceled(BackgroundLoader loader, Object state) {
                // Whoever cancels the task also closes the progress dialog.
            }
        };
    }
}
