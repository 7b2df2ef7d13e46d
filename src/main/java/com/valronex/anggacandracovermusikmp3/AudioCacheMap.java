/*
 * Every setter follows one pattern: it finds or creates the entry through entry() while holding
 * the map's lock, changes it, and after leaving the lock calls changed() with the entry's state. A
 * listener therefore never runs while the lock is held. writeTo and readFrom persist the entries
 * in a versioned binary layout. merge folds in a map loaded elsewhere and reports any file it
 * deletes to the DeleteListener.
 */
package com.valronex.anggacandracovermusikmp3;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by the remote URI: the downloaded file's name, its
 * downloaded flag, its state and the saved playback position. The service, the loader, saver and
 * updater and the screens' sync tasks use one map from several threads, so every access locks the
 * map. Listeners are called after the lock is released.
 */
public class AudioCacheMap {

    /**
     * Told of a cached file this map deleted itself, when merging drops a second file for a URI.
     */
    public interface DeleteListener {
        void onDelete(String fromUri, String path, boolean success);
    }

    /**
     * Placeholder with no listeners that is never filled.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Layout version written first in the cache file.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Set by the owning service while it uses this map; null otherwise.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    /**
     * Read only by merge. It is read once into a local before each call, so a replacement made at
     * the same moment is never half applied.
     */
    volatile DeleteListener deleteListener;

    /**
     * Keys are remote URIs and must not be null or empty. All mutators hold the map's monitor, and
     * isTracked is the only read made without it.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * A new entry means tracked with no data yet: fileName "" means no file, state NONE, not
     * downloaded, position 0.
     */
    private static final class Entry {
        String fileName = "";
        boolean cached;
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        int progress;

        /**
         * merge uses these copies so that later changes to the other map never reach this one.
         */
        Entry copy() {
            Entry e = new Entry();
            e.fileName = fileName;
            e.cached = cached;
            e.state = state;
            e.progress = progress;
            return e;
        }
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isTracked(String uri) {
        // The null check comes first because ConcurrentHashMap throws on a null key.
        return uri != null && entries.containsKey(uri);
    }

    /**
     * True when a completed download of the URI is kept in the cache.
     */
    public synchronized boolean isCached(String uri) {
        Entry e = uri != null ? entries.get(uri) : null;
        return e != null && e.cached;
    }

    public void setCached(String uri, boolean cached) {
        CacheItem.CacheState state;
        synchronized (this) {
            Entry e = uri != null ? entries.get(uri) : null;
            // No change returns early. For example, setCached("u", false) on an untracked "u"
            // returns without creating an entry, while setCached("u", true) goes on to create it.
            if (e != null ? e.cached == cached : !cached) {
                return;
            }
            // This is null only for a null or empty URI.
            e = entry(uri);
            if (e == null) {
                return;
            }
            e.cached = cached;
            state = e.state;
        }
        // The listener receives the entry's current state, even though only the downloaded flag
        // changed.
        changed(uri, state);
    }

    /**
     * Starts tracking an untracked URI. setCached, setProgress and setFileName do too, unless
     * they would set the value an untracked URI already has.
     */
    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            // entry() runs before the checks. A null state or NONE therefore still leaves an
            // untracked URI tracked, with no notice sent.
            Entry e = entry(uri);
            if (e == null || state == null || e.state == state) {
                return;
            }
            e.state = state;
        }
        changed(uri, state);
    }

    /**
     * NONE for an untracked URI.
     */
    public synchronized CacheItem.CacheState getStatus(String uri) {
        Entry e = uri != null ? entries.get(uri) : null;
        return e != null ? e.state : CacheItem.CacheState.NONE;
    }

    /**
     * A copy of the entry; CacheItem.empty() for an untracked URI.
     */
    public synchronized CacheItem getItem(String uri) {
        Entry e = uri != null ? entries.get(uri) : null;
        if (e == null) {
            return CacheItem.empty();
        }
        // The saved position is not copied into the CacheItem.
        CacheItem item = new CacheItem();
        item.fileName = e.fileName;
        item.downloaded = e.cached;
        item.state = e.state;
        return item;
    }

    /**
     * The saved playback position.
     */
    public void setProgress(String uri, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            Entry e = uri != null ? entries.get(uri) : null;
            // Same rule as setCached. Setting 0 on an untracked URI is a no-op, while
            // setProgress("u", 5000) creates the entry.
            if (e != null ? e.progress == progress : progress == 0) {
                return;
            }
            e = entry(uri);
            if (e == null) {
                return;
            }
            e.progress = progress;
            state = e.state;
        }
        changed(uri, state);
    }

    public void setFileName(String uri, String name) {
        CacheItem.CacheState state;
        synchronized (this) {
            // The entry is created before the name is checked. A null name, or "" on a new entry,
            // still leaves the URI tracked without a notice.
            Entry e = entry(uri);
            if (e == null || name == null || name.equals(e.fileName)) {
                return;
            }
            e.fileName = name;
            state = e.state;
        }
        changed(uri, state);
    }

    /**
     * The full path of a key: a tracked URI gives the path of its file ("" while it has none), an
     * absolute path is returned as it is and a bare file name is placed in the download folder.
     */
    public String getPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        String name;
        synchronized (this) {
            Entry e = entries.get(key);
            name = e != null ? e.fileName : null;
        }
        // A tracked URI never falls through to the rules below. For example, an entry with
        // fileName "ab.mp3" gives "<dir>/ab.mp3".
        if (name != null) {
            return name.length() > 0 ? getDirectory() + "/" + name : "";
        }
        if (key.startsWith("/")) {
            return key;
        }
        if (key.contains("://")) {
            return "";
        }
        return getDirectory() + "/" + key;
    }

    /**
     * The download folder, in the app's folder on external storage.
     */
    public String getDirectory() {
        // Recomputed on every call, so the result always follows the current external storage
        // root.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    /**
     * A name that is the same for the same URI and safe in any file system: the SHA-1 of the URI
     * in hex, with the URI's extension when it has one, e.g. "3f2a...9c.mp3".
     */
    public String generateFileName(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8"))) {
                // b & 0xff maps each byte into 0..255, so every byte prints as exactly two digits.
                // For example, byte -1 gives "ff". The 20 SHA-1 bytes make 40 hex characters.
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException | IOException x) {
            // The fallback is the URI's hashCode in hex, at most 8 characters. Unlike the digest
            // it can repeat for different URIs.
            name.append(Integer.toHexString(uri.hashCode()));
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return name.toString();
    }

    /**
     * Folds the other map's entries into this one. For a URI both track, the other entry wins
     * unless only this one is downloaded. When both are downloaded to different files, the file of
     * the losing entry is deleted and reported to the delete listener.
     */
    public void merge(AudioCacheMap other) {
        // Merging a map into itself would change nothing, so it returns at once.
        if (other == null || other == this) {
            return;
        }
        List<String[]> dropped = new ArrayList<>();
        Map<String, Entry> incoming = new ConcurrentHashMap<>();
        // The other map's entries are copied while holding its lock, and that lock is released
        // before this map's lock is taken. The two locks are never held together.
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                incoming.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, Entry> e : incoming.entrySet()) {
                Entry mine = entries.get(e.getKey());
                Entry theirs = e.getValue();
                // A downloaded local entry is kept against an incoming one that is not downloaded.
                // For example, mine {cached, "a.mp3"} against theirs {not cached} keeps mine.
                if (mine != null && mine.cached && !theirs.cached) {
                    continue;
                }
                // The only case left is both entries downloaded. For example, mine "a.mp3" against
                // theirs "b.mp3" queues a.mp3 for deletion and takes theirs. The same file name
                // deletes nothing.
                if (mine != null && mine.cached && mine.fileName.length() > 0 && !mine.fileName.equals(theirs.fileName)) {
                    dropped.add(new String[]{e.getKey(), getDirectory() + "/" + mine.fileName});
                }
                // merge never calls the status listener, even for entries it replaces.
                entries.put(e.getKey(), theirs);
            }
        }
        for (String[] d : dropped) {
            File file = new File(d[1]);
            // A file that is already missing counts as deleted. Deletion and the listener call
            // both run after the lock is released.
            boolean success = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(d[0], d[1], success);
            }
        }
    }

    /**
     * Writes every entry: version, count, then per entry the URI, file name, downloaded flag,
     * state name and saved position.
     */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        // The count is written before the loop. Holding the lock keeps it equal to the number of
        // entries the loop writes.
        out.writeInt(entries.size());
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue().fileName);
            out.writeBoolean(e.getValue().cached);
            out.writeUTF(e.getValue().state.name());
            out.writeInt(e.getValue().progress);
        }
        out.flush();
    }

    /**
     * Reads what writeTo wrote into a new map with no listeners.
     */
    public static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Any other version is rejected before an entry is read, and the loader reports it as
        // ERROR.
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            Entry e = new Entry();
            e.fileName = in.readUTF();
            e.cached = in.readBoolean();
            String state = in.readUTF();
            try {
                e.state = CacheItem.CacheState.valueOf(state);
            } catch (IllegalArgumentException x) {
                // A state name this build does not know loads as NONE instead of failing the whole
                // file.
                e.state = CacheItem.CacheState.NONE;
            }
            e.progress = in.readInt();
            map.entries.put(uri, e);
        }
        return map;
    }

    /**
     * The entry of the URI, created when untracked; null for an empty URI. Called under the lock.
     */
    private Entry entry(String uri) {
        // Returning null for these lets every caller ignore a missing URI with a single null
        // check.
        if (uri == null || uri.length() == 0) {
            return null;
        }
        Entry e = entries.get(uri);
        if (e == null) {
            e = new Entry();
            entries.put(uri, e);
        }
        return e;
    }

    private void changed(String uri, CacheItem.CacheState state) {
        // The volatile field is read once into a local, so a listener cleared between the check
        // and the call cannot cause a null call.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(uri, state);
        }
    }
}
