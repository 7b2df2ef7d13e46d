/*
 * Declares what a client bound to the cache service can call, all keyed by the remote URI string.
 * switchCache selects which named cache map the other calls act on. Per-URI reads and setters
 * cover the state, downloaded flag and progress. Download, cancel and delete requests act on the
 * cached files, and loadAndMerge folds a saved cache file in. StatusListener receives change
 * notices.
 */
package com.valronex.anggacandracovermusikmp3;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to bound clients: the cache map selected by name, the state of
 * each tracked URI, and the download and delete requests for the cached files.
 */
public interface AudioCacheApi {

    /**
     * Told of every change to a tracked URI's entry, with the entry's state after the change.
     */
    interface StatusListener {
        void onStatusChange(String fromUri, CacheItem.CacheState state);
    }

    void switchCache(String name);

    String getCachePath(String uriAsRef);

    boolean isCached(String uriAsRef);

    boolean isTracked(String uriAsRef);

    void setStatus(String uriAsRef, CacheItem.CacheState state);

    CacheItem getCacheItem(String uriAsRef);

    void setCached(String uriAsRef, boolean cached);

    void setProgress(String uriAsRef, int progress);

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    void loadAndMerge(String filename);
}
