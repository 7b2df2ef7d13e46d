/*
 * Runs each SET_DOWNLOADED request on the IntentService worker thread. It checks three extras,
 * obtains a map, applies three updates for one key, saves the whole map, and answers through
 * AudioCacheLoader.reply. Foreground starts are met in onStartCommand with the notification built
 * by AudioCacheSaver. onDestroy raises a cancel flag that is checked once, after the map is
 * obtained and before anything changes. Loading and saving share one IOException handler, so a
 * failure in either gives the same ERROR reply.
 */
package com.valronex.anggacandracovermusikmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the service's current one: the entry
 * for KEY gets the downloaded file at PATH, its downloaded flag and DOWNLOADED, and the file is
 * written back. The map registered under AUDIO_CACHE_FILENAME is used when there is one, else the
 * file is read. Replies carry the request's extras, so AUTOPLAY and AUTOPLAY_INTENT come back.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.valronex.anggacandracovermusikmp3.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Apart from AudioCacheService's download notification and AudioCacheSaver's.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored without a reply, so a sender waiting for a
        // broadcast gets none.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.KEY");
        String path = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.PATH");
        // An empty PATH passes this check, unlike an empty filename or key; new File("").getName()
        // then stores "".
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null) {
            AudioCacheLoader.reply(this, "com.valronex.anggacandracovermusikmp3.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }

        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // Only a missing file gives a fresh empty map; any other read failure reaches the
                // outer catch and becomes ERROR.
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        map = AudioCacheMap.readFrom(in);
                    } finally {
                        // The stream is closed even when readFrom throws.
                        in.close();
                    }
                } catch (FileNotFoundException x) {
                    map = new AudioCacheMap(null);
                }
            }
            // Checked before the map is changed, so a cancelled request applies none of the three
            // updates and writes nothing.
            if (cancelled) {
                AudioCacheLoader.reply(this, "com.valronex.anggacandracovermusikmp3.AudioCacheUpdater.broadcast.CANCELLED", intent);
                return;
            }
            // Only the last path segment is stored; for example PATH "a/b/song.mp3" stores
            // "song.mp3".
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The same temp-file-and-rename write AudioCacheSaver uses, so a failure keeps the
            // previous file.
            AudioCacheSaver.writeCacheFile(this, filename, map);
        } catch (IOException x) {
            AudioCacheLoader.reply(this, "com.valronex.anggacandracovermusikmp3.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        AudioCacheLoader.reply(this, "com.valronex.anggacandracovermusikmp3.AudioCacheUpdater.broadcast.SAVED", intent);
    }
}
