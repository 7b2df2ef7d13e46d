/*
 * Callback through which a metadata lookup hands its TrackDetails back to whoever started it.
 */
package com.valronex.anggacandracovermusikmp3;

/**
 * Receives, on the main thread, the metadata a file lookup found: null when there was none.
 */
interface TrackDetailsListener {
    void onDetails(TrackDetails trackDetails);
}
