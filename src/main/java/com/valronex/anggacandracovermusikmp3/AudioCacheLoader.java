/*
 * Runs in the background as an IntentService, one request at a time. It reads a named cache file
 * into an AudioCacheMap and answers with a local broadcast of ERROR, FILE_NOT_FOUND, CANCELLED or
 * LOADED. The map reaches the service only through AudioCacheService.putCache, so the LOADED reply
 * is what tells a client the map can be taken.
 */
package com.valronex.anggacandracovermusikmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder into a new AudioCacheMap and registers it with
 * AudioCacheService.putCache under the file name before it replies LOADED, since the service
 * takes the map from there. Every reply carries the request's extras, MERGE_AND_DELETE included.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when the service is stopped; a load that ends after it is reported as CANCELLED and its
     * map is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while onHandleIntent may still be running on the
        // worker thread. That is why the flag is volatile.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no request there are no extras to echo, so no reply is sent at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME");
        // Both a missing name and an empty name are answered with ERROR, the same as a read
        // failure.
        if (filename == null || filename.length() == 0) {
            reply(this, "com.valronex.anggacandracovermusikmp3.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }

        AudioCacheMap map;
        try {
            InputStream in = openFileInput(filename);
            try {
                // A wrong file version also surfaces here as an IOException. The finally block
                // closes the stream even when the read throws.
                map = AudioCacheMap.readFrom(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException x) {
            reply(this, "com.valronex.anggacandracovermusikmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            return;
        } catch (IOException x) {
            reply(this, "com.valronex.anggacandracovermusikmp3.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }

        // Checked only after the whole file has been read. A stop that comes in mid-read still
        // finishes the read, but the map is discarded.
        if (cancelled) {
            reply(this, "com.valronex.anggacandracovermusikmp3.AudioCacheLoader.broadcast.CANCELLED", intent);
            return;
        }
        // The map is registered before the broadcast, so a receiver of LOADED always finds it
        // under this file name.
        AudioCacheService.putCache(filename, map);
        reply(this, "com.valronex.anggacandracovermusikmp3.AudioCacheLoader.broadcast.LOADED", intent);
    }

    /** Broadcasts action with the request's extras, so the asker can match its reply. */
    static void reply(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // Intent filters match only when they list every category of the intent, so receivers must
        // declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
