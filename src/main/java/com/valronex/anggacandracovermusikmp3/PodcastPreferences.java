/*
 * Answers the player-type query with a fixed value, so every caller gets PlayerType.STREAM
 * whatever Context it passes.
 */
package com.valronex.anggacandracovermusikmp3;

import android.content.Context;

/**
 * Player settings the screens read again on every onStart.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type to use. Streaming is the only type this app has.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
