/*
 * Two static checks with no state: whether external storage is mounted writable, and whether
 * queued downloads may restart.
 */
package com.valronex.anggacandracovermusikmp3;

import android.os.Environment;

/**
 * Checks the audio cache relies on.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * True when external storage is mounted and writable, the storage the audio cache keeps its
     * downloads on. When false, the cache neither downloads nor deletes, and the screens clear
     * every "downloaded" flag.
     */
    public static boolean isConnected() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, not MEDIA_MOUNTED, so it gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when queued downloads found on a cache sync may be started again.
     */
    public static boolean allowQueuedDownloads() {
        return true;
    }
}
