/*
 * Holds one reading of a Shoutcast server's statistics in final fields, with a shared empty
 * instance standing for a failed lookup.
 */
package com.valronex.anggacandracovermusikmp3;

/**
 * The statistics a Shoutcast server gives for its stream on its /7.html page.
 */
final class ShoutcastStats {

    /**
     * All counts zero and title empty; a page reading "0,0,0,0,0,0" has the same values, which is
     * why empty() must be recognised by reference, not by fields.
     */
    private static final ShoutcastStats EMPTY = new ShoutcastStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when no source feeds the stream (offline), otherwise online. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /** The values in the order of the 7.html page. */
    ShoutcastStats(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Normalising here is what lets getSongTitle promise a non-null result even for callers
        // other than parse.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /** The one "no stats" value; callers tell it apart by identity. */
    static ShoutcastStats empty() {
        return EMPTY;
    }

    /** The title of the song now playing; "" when the page gave none, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
