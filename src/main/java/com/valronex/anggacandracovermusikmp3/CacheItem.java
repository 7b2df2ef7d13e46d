/*
 * A mutable record of what the audio cache holds for one URI, whose public fields callers read and
 * set directly. Both the constructor and empty() give state NONE, no download and an empty file
 * name.
 */
package com.valronex.anggacandracovermusikmp3;

/**
 * What the audio cache knows about one URI: its state, whether a finished download of it is kept,
 * and the name of the cache file (resolved to a path through the cache service).
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** Never null. */
    public CacheState state = CacheState.NONE;
    /** True while a completed download of the URI is kept in the cache. */
    public boolean downloaded;
    /** The cache file's name, "" when there is none. */
    public String fileName = "";

    public CacheItem() {
    }

    /** A new item with state NONE, no download and no file name. */
    public static CacheItem empty() {
        // Each call returns a new object, so changing it affects no other item.
        return new CacheItem();
    }
}
