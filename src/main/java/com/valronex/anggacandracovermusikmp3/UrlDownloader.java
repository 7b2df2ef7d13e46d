/*
 * Streams one HTTP response body to disk after checking the status and content type, reporting
 * progress to an optional listener. getResponseCode sends the request, then the body is copied in
 * 8 KiB reads into the part file. The part file is renamed onto the target only after the length
 * check and a final progress report. Every exit, normal or not, passes through the outer finally,
 * which disconnects and removes any leftover part file.
 */
package com.valronex.anggacandracovermusikmp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL to a file over HTTP. The body goes to a ".part" file next to the target, which
 * is renamed to the target only when the whole body has arrived, so a stopped or failed download
 * never leaves a file at the target path.
 */
public final class UrlDownloader {

    /**
     * Told the total size first, then asked for the progress interval, then given the bytes
     * written so far every interval and once more at the end. Returning true from onProgress
     * stops the download.
     */
    public interface Listener {
        /**
         * Read once, after setTotalBytes; values below 1 are treated as 1.
         */
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /**
         * Runs on the thread that called download, with the running byte count.
         */
        boolean onProgress(long progressBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Returns normally when the download is complete or was stopped by the listener; any failure,
     * including a bad HTTP status or an unacceptable content type, is an IOException with a
     * readable message.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        // The part file sits beside the target; for example, "/d/song.ogg" downloads into
        // "/d/song.ogg.part".
        File partFile = new File(toFile.getPath() + ".part");
        // fromUri must be an http or https URL, because the cast needs an HttpURLConnection.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            // A connect or a single read that stalls for 30 s ends in a SocketTimeoutException,
            // which is an IOException.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // getResponseCode sends the request and reads the status, after any redirects have
            // been followed.
            int status = connection.getResponseCode();
            // Anything outside 2xx fails. For example, a 404 gives "HTTP 404" plus the server's
            // reason phrase and the URL, and nothing has been written yet.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Matching is case-insensitive and null entries in the collection are skipped. A
                // missing Content-Type skips the check altogether.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable != null && mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                    }
                }
            }

            // getContentLength is -1 when the length is unknown. The listener then sees 0, and the
            // short-body check below is skipped.
            long totalBytes = connection.getContentLength();
            if (listener != null) {
                // The total comes first, since the interval is computed from it.
                listener.setTotalBytes(totalBytes > 0 ? totalBytes : 0);
            }
            // Without a listener the interval is Long.MAX_VALUE, so the report branch in the loop
            // never fires and listener is never touched there.
            long interval = listener != null ? Math.max(1, listener.getProgressInterval()) : Long.MAX_VALUE;

            long progressBytes = 0;
            // Reports fall on read boundaries, not exact multiples. With interval 100000 and full
            // 8192-byte reads, the first report comes at 106496 bytes and the next at 206496 or
            // later.
            long nextReport = interval;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        if (progressBytes >= nextReport) {
                            nextReport = progressBytes + interval;
                            if (listener.onProgress(progressBytes)) {
                                // A stop leaves through the finally blocks: the streams close, the
                                // connection drops and the part file is deleted, with nothing at
                                // the target.
                                return;
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                // The output closes before the input, and both close even when a read or write
                // throws.
                in.close();
            }

            // A body that ends short of its Content-Length was broken off, not complete.
            if (totalBytes > 0 && progressBytes < totalBytes) {
                throw new IOException("Download broken off after " + progressBytes + " of " + totalBytes + " bytes: " + fromUri);
            }

            // The last report also gives a stop request made during the last interval its say.
            if (listener != null && listener.onProgress(progressBytes)) {
                return;
            }

            // renameTo reports failure by returning false, which is turned here into an
            // IOException; the part file is then deleted.
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
            }
        } finally {
            // Runs on every exit path, the early returns included.
            connection.disconnect();
            // Left only by a stop or a failure.
            if (partFile.exists()) {
                partFile.delete();
            }
        }
    }
}
