/*
 * A one-value enum for the audio service's playback mode.
 */
package com.valronex.anggacandracovermusikmp3;

/**
 * How the audio service plays. STREAM is first, so its ordinal is the 0 the screens send as
 * extra.PLAYER_TYPE.
 */
public enum PlayerType {
    STREAM
}
