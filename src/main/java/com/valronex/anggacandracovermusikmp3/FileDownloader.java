/*
 * Downloads one URI per queued intent on the IntentService worker thread, into a file or into a
 * folder, and reports each step as a local broadcast that carries the request's own extras plus
 * FROM_URI. onStartCommand runs on the main thread and can stop the running download, matched by
 * URI and timestamp, or any download when the cancel names no URI. It signals through the volatile
 * cancelled flag and the current ProgressReporter's stopRequested. onHandleIntent clears that
 * flag, records the current URI and timestamp, and calls downloadFile, which holds a Wi-Fi lock
 * around UrlDownloader.download and turns its callbacks into PROGRESS broadcasts.
 */
package com.valronex.anggacandracovermusikmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by a cancel or by onDestroy and read by the worker, hence
     * volatile; each new request clears it.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request the worker is handling; an incoming cancel is compared against it.
     */
    private volatile String fromUri;
    /**
     * Timestamp extra of the current request, 0 when absent; a cancel older than this is ignored.
     */
    private volatile long timestamp;
    /**
     * Created in onCreate, and every broadcast helper depends on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the latest download, replaced by each downloadFile call; setting its
     * stopRequested is how a cancel reaches UrlDownloader.
     */
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker thread may still be inside a download when the service is destroyed, so it is
        // asked to stop as well.
        cancelled = true;
        if (progressListener != null) {
            progressListener.stopRequested = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.valronex.anggacandracovermusikmp3.FileDownloader.action.CANCEL")) {
                    String msgUri = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI");
                    long tstamp = intent.getLongExtra("com.valronex.anggacandracovermusikmp3.extra.TIMESTAMP", 0L);
                    // A missing timestamp on either side (0) always matches; otherwise the cancel
                    // must be at least as new as the request, e.g. cancel 1500 against request
                    // 1000 stops it, while cancel 900 against 1000 was meant for an earlier
                    // request of the same URI and is ignored.
                    boolean isNewRequest = (tstamp == 0 || timestamp == 0 || tstamp >= timestamp);

                    // A cancel naming a different URI, an empty one, or an older timestamp falls
                    // through both branches and changes nothing.
                    if (msgUri != null && msgUri.length() > 0 && msgUri.equals(fromUri) && isNewRequest) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.stopRequested = true;
                        }

                        // The worker reports CANCELLED once the download has stopped, and goes
                        // on with the queued requests.
                    } else if (msgUri == null) {
                        // A cancel without a URI stops whatever is downloading, whatever the
                        // timestamps.
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.stopRequested = true;
                        }
                    }
                }
            }
        }

        // Calling super queues every intent for the worker, cancels included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a CANCEL already; queued here too, it is no download request.
        if ("com.valronex.anggacandracovermusikmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel of an earlier request does not carry over to this one.
        cancelled = false;
        // Kept in fields rather than locals so onStartCommand can match cancels against the
        // request in progress.
        fromUri = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.valronex.anggacandracovermusikmp3.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.valronex.anggacandracovermusikmp3.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default; with false an existing target is returned as it is, without
        // downloading.
        boolean overwriteIfExists = intent.getBooleanExtra("com.valronex.anggacandracovermusikmp3.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // FROM_URI in this ERROR is null when the URI extra was missing.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteIfExists, intent);
        // A cancel outranks a finished download: the file is returned anyway but CANCELLED is
        // broadcast instead. A failed one has had its ERROR.
        if (cancelled && outputFile != null) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (outputFile != null) {
            broadcastDownloaded(fromUri, outputFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Copies the request's extras first so receivers can tell which request ended, then writes
     * FROM_URI over them; the other helpers build their broadcasts the same way.
     */
    private void broadcastCancelled(String fromUri, Intent originalMsg) {
        Intent intent = new Intent();
        intent.setAction("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalMsg != null && originalMsg.getExtras() != null) {
            intent.putExtras(originalMsg.getExtras());
        }

        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message may be null, e.g. from an IOException that carries none.
     */
    private void broadcastError(String fromUri, String error, Intent originalMsg) {
        Intent intent = new Intent();
        intent.setAction("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalMsg != null && originalMsg.getExtras() != null) {
            intent.putExtras(originalMsg.getExtras());
        }

        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * TO_PATH is overwritten with the absolute path actually used, which is the folder plus a
     * guessed name when the request named a folder.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalMsg) {
        Intent intent = new Intent();
        intent.setAction("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalMsg != null) {
            intent.putExtras(originalMsg.getExtras());
        }

        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once the target is resolved and the Wi-Fi lock taken, before the transfer starts.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalMsg) {
        Intent intent = new Intent();
        intent.setAction("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalMsg != null) {
            intent.putExtras(originalMsg.getExtras());
        }

        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * TOTAL_BYTES is whatever was last passed to setTotalBytes, 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalMsg) {
        Intent intent = new Intent();
        intent.setAction("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalMsg != null) {
            intent.putExtras(originalMsg.getExtras());
        }

        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the target file after a skip or when the download returns normally, and null after
     * an IOException, for which ERROR has already been broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwriteIfExists, Intent originalMsg) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);

        if (file.isDirectory()) {
            // the target is a folder, so pick a file name inside it

            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, fileName);
        }

        // An existing file counts as done: onHandleIntent then broadcasts DOWNLOADED without any
        // DOWNLOADING or PROGRESS before it.
        if (!overwriteIfExists && file.exists()) {
            return file;
        }

        // A full Wi-Fi lock keeps the radio awake through long transfers; the string only tags the
        // lock.
        WifiManager.WifiLock wifiLock = ((WifiManager)(getApplicationContext().getSystemService(Context.WIFI_SERVICE))).createWifiLock(WifiManager.WIFI_MODE_FULL,"Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however many
                // acquires ran.
                wifiLock.setReferenceCounted(false);

                try {
                    // A failed acquire is only logged; the download goes ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, file.getAbsolutePath(), originalMsg);

            // A new reporter per download, stored in the field so cancels can reach it, with its
            // own copy of the request intent for the PROGRESS broadcasts.
            progressListener = new ProgressReporter(fromUri, new Intent(originalMsg));
            // Runs on the worker thread; stopRequested reaches the downloader through the return
            // value of the listener's onProgress.
            UrlDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalMsg);
            return null;
        } finally {
            // Released only when it is actually held, e.g. not after an acquire that threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    /**
     * Turns UrlDownloader callbacks into PROGRESS broadcasts and hands the stop request back to
     * the downloader.
     */
    private final class ProgressReporter implements UrlDownloader.Listener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        /**
         * Written by the main thread in onStartCommand or onDestroy, read by the worker in
         * onProgress.
         */
        volatile boolean stopRequested;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // report every 5% of the total size, but no more often than every 2 MiB
        @Override
        public int getProgressInterval() {
            // For 100 MiB, 5% is 5 MiB, above the floor, so 5 MiB; for 10 MiB, 5% is 512 KiB, so 2
            // MiB wins; while totalBytes is still 0 the interval is 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            // After a stop is requested no more PROGRESS is sent, and returning true tells the
            // downloader to stop.
            if (!stopRequested) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            return stopRequested;
        }
    }
}
