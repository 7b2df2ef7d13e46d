/*
 * Lists the states a playlist manager passes through while loading, expanding and saving, with an
 * error outcome for each and a cancelled outcome for loading and expanding.
 */
package com.valronex.anggacandracovermusikmp3;

/**
 * Status of a playlist manager's last step. The managers store it by name() under the preference
 * key "STATUS" and read it back with valueOf, so the constants must never be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
