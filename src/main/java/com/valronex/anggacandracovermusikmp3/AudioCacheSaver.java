/*
 * Saves one in-memory audio cache map to disk on the IntentService worker thread and reports the
 * outcome as a local broadcast. onStartCommand enters the foreground before the base class queues
 * the intent. onHandleIntent then looks up the registered map and calls writeCacheFile, and reply
 * answers with ERROR, CANCELLED or SAVED. onDestroy raises the cancelled flag, which is checked
 * once, after the lookup and before the write. writeCacheFile and buildNotification are static so
 * AudioCacheUpdater reuses them.
 */
package com.valronex.anggacandracovermusikmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCache under FILENAME to that file in the
 * app's files folder. It is started as a foreground service, so it goes foreground at once. Every
 * reply carries FILENAME unchanged, which the service matches against the save in flight.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Apart from AudioCacheService's download notification and AudioCacheUpdater's.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile; a
     * write already under way is not interrupted by it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request, repeated ones included; reusing the same id only refreshes
        // the one notification.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no filename, so it is dropped without any reply.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME");
        // When no map is registered under the name, the answer is ERROR and no file is touched.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            reply("com.valronex.anggacandracovermusikmp3.AudioCacheSaver.broadcast.ERROR", filename, intent);
            return;
        }
        // Looked at only here, before the write starts; once writeCacheFile runs it either
        // finishes or fails on its own.
        if (cancelled) {
            reply("com.valronex.anggacandracovermusikmp3.AudioCacheSaver.broadcast.CANCELLED", filename, intent);
            return;
        }
        try {
            // An IOException from opening, writing, syncing, closing or renaming becomes an ERROR
            // reply.
            writeCacheFile(this, filename, map);
        } catch (IOException x) {
            reply("com.valronex.anggacandracovermusikmp3.AudioCacheSaver.broadcast.ERROR", filename, intent);
            return;
        }
        reply("com.valronex.anggacandracovermusikmp3.AudioCacheSaver.broadcast.SAVED", filename, intent);
    }

    /**
     * The request's extras are copied first and FILENAME is set last, so the echoed name is
     * exactly the one read in onHandleIntent. CATEGORY_DEFAULT is added because a receiver's
     * filter must list every category the intent carries.
     */
    private void reply(String action, String filename, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Written to a ".tmp" file first and renamed over the cache file, so a failed write keeps the
     * previous file.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException {
        // Resolves inside the app's files folder, the same place openFileInput reads from; for
        // example "audio_cache.dat" is written as "audio_cache.dat.tmp" next to it and then
        // renamed.
        File file = context.getFileStreamPath(filename);
        File tmp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            map.writeTo(out);
            // Forces the bytes to storage before the rename, so the rename does not publish a file
            // whose contents are still only buffered.
            out.getFD().sync();
        } finally {
            // Runs even when writeTo or sync throws; the exception then propagates, the rename is
            // skipped, the old file stays, and the .tmp file remains until a later save truncates
            // it.
            out.close();
        }
        // When the rename fails, the temp file is removed and the IOException makes callers answer
        // ERROR.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * On the "audio_cache" channel that AudioCacheService creates.
     */
    static android.app.Notification buildNotification(Context context) {
        // Both cache services show this same ongoing notification, without a timestamp, under
        // their own ids.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }
}
