/*
 * Keeps one in-memory map of cached audio items as the current cache, and runs helper services by
 * intent to fill, store and update it: AudioCacheLoader reads a named cache file, AudioCacheSaver
 * writes one, FileDownloader fetches audio, and AudioCacheUpdater records a finished download into
 * a cache that is no longer current. Replies come back as local broadcasts to four inner receivers
 * registered in onCreate. These receivers update item status, the pending-download count and the
 * foreground notification, then re-broadcast AudioCache events for the UI. The name fields
 * currentFilename, loadingFilename, savingFilename and queuedFilename are shared between requests
 * and replies, and they keep a second load or save of the same name from starting. Clients either
 * bind through onBind or send actions to onStartCommand, and both need onCreate to have set
 * broadcastManager first.
 */
package com.valronex.anggacandracovermusikmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi for bound clients. Every query and update goes to whichever map is in
 * `cache` at the time of the call, so results follow any cache switch.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * onStartCommand dispatches on these action strings. START and SET_ITEM have empty branches,
     * so those intents only get the service running.
     */
    private static final String ACTION_START = "com.valronex.anggacandracovermusikmp3.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.valronex.anggacandracovermusikmp3.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.valronex.anggacandracovermusikmp3.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.valronex.anggacandracovermusikmp3.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.valronex.anggacandracovermusikmp3.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.valronex.anggacandracovermusikmp3.AudioCache.action.DELETE";

    /**
     * SharedPreferences file that holds one boolean flag per cache filename, under the key
     * PREFS_KEY_NOT_FOUND_PREFIX plus the name. markNotFound writes the flag and loadAndMerge
     * reads it.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREFS_KEY_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Name of the map held in `cache`, and empty until the first switchCache. It is the fallback
     * filename for the save and load actions. It is also the AUDIO_CACHE_FILENAME tag on each
     * download, which receivers compare against to tell whether a reply belongs to the current
     * cache.
     */
    private String currentFilename = "";
    /**
     * A name waiting to be loaded. When it is non-empty, each saver reply starts a loader for it
     * and clears it, and startLoader clears it when it loads that name directly.
     */
    private String queuedFilename = "";

    /**
     * Name the loader is working on. startLoader ignores a second request for the same name, and
     * loader replies for other names are dropped, until a reply clears this to "". It stays null
     * until onCreate runs, and no string equals null, so the guard is open at that point.
     */
    private String loadingFilename;
    /**
     * Name the saver is writing. It blocks a second save of the same name, and only saver replies
     * carrying this exact name are acted on.
     */
    private String savingFilename;

    /**
     * Map of the current cache. setCurrentCache and mergeAndDelete replace it, and onDestroy sets
     * it to null, so every API method checks for null first.
     */
    AudioCacheMap cache;
    /**
     * Static registry of maps keyed by cache filename, created on first put and shared by all
     * service instances. switchCache parks the old map here so that switching back needs no
     * reload. startSaver puts the map here under the target name before starting the saver, whose
     * intent carries only that name.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * hasChanged compares these. lastChangeTime moves on every status change, and lastSaveTime
     * only when the saver confirms SAVED, and then to savingTime, the time that save started.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long savingTime;

    /**
     * Used only to post download progress under the same id that startForeground uses, so each
     * update replaces the notification content.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes only the
     * text and the bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download requests handed to FileDownloader and not yet answered. download adds one
     * and each matching reply removes one through decrementPendingDownloads. When it reaches 0 the
     * service saves and leaves the foreground.
     */
    private int pendingDownloads;
    /**
     * URIs with a request in flight, or null when there are none. isPending reads it, which lets
     * download return at once for a URI already being fetched.
     */
    private Set<String> downloadingUris;

    /**
     * Assigned in onCreate, and every broadcast and receiver registration depends on it, so none
     * of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null exactly while that receiver is registered, so onCreate and
     * onDestroy use the null check as the registration flag.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDelete (final String fromUri, final String path, boolean success) {
                if (success) {
                    broadcastDeleted(fromUri, path);

                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Attached to the current map, and to maps adopted in setCurrentCache and mergeAndDelete. Each
     * status change does three things in order: it stamps the change time, it sends a local
     * STATUS_CHANGE broadcast with the state name and URI, and it calls the external listener if
     * one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
            @Override
            public final void onStatusChange (String fromUri, CacheItem.CacheState state) {
                // Moving lastChangeTime past lastSaveTime makes hasChanged true. Saves that are
                // conditional on a change, including the one when downloads drain and the one in
                // onDestroy, then write this change.
                lastChangeTime = System.currentTimeMillis();

                Intent i = new Intent();
                i.setAction("com.valronex.anggacandracovermusikmp3.AudioCache.broadcast.STATUS_CHANGE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.valronex.anggacandracovermusikmp3.extra.STATUS", state.name());
                i.putExtra("com.valronex.anggacandracovermusikmp3.extra.FILE", fromUri);
                broadcastManager.sendBroadcast(i);

                if (externalStatusListener != null) {
                    externalStatusListener.onStatusChange(fromUri, state);
                }
            }
        };

    /**
     * Optional second listener, called after the broadcast when it is not null.
     */
    private StatusListener externalStatusListener;

    /**
     * Creates a map before onCreate runs, so the API methods see a non-null cache from
     * construction until onDestroy. onCreate replaces this map only when it is null or the shared
     * EMPTY instance.
     */
    public AudioCacheService () {
        super();

        cache = new AudioCacheMap(deleteListener);
    }

    @Override
    public void onCreate () {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O onward. The id "audio_cache" must match the one in
        // getNotificationBuilder. Low importance, secret lock-screen visibility, and no badge,
        // lights or vibration keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Makes sure the listener set below goes to a map this service owns and not to the shared
        // EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);

        }
        // Without this listener, status changes on the map would neither stamp lastChangeTime nor
        // reach the UI.
        cache.statusListener = statusListener;

        // Register receivers
        if (downloaderReceiver == null) {
            // Covers all five FileDownloader replies. CATEGORY_DEFAULT has to be in the filter
            // because the downloader's broadcasts carry that category and matching requires every
            // category of the intent to be in the filter.
            final IntentFilter filter = new IntentFilter("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valronex.anggacandracovermusikmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the save guard so that the first save after creation can start.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valronex.anggacandracovermusikmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valronex.anggacandracovermusikmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears the load guard so that the first load after creation can start.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valronex.anggacandracovermusikmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so late replies cannot touch a map being released. Then
     * the current cache is saved if it changed, and listeners are detached, because maps kept in
     * the static registry would otherwise keep calling back into this destroyed service.
     */
    @Override
    public void onDestroy () {
        // Unregister receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Has to run while `cache` is still set: startSaver puts this map into the registry and
        // starts the saver with it, and after the next steps the field is null.
        saveCurrentCache();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }
    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    /**
     * Returning true tells Android to call onRebind for later clients instead of onBind.
     */
    @Override
    public boolean onUnbind (Intent i) {
        return true;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, which is how clients reach the
     * AudioCacheApi methods.
     */
    @Override
    public IBinder onBind (Intent i) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved (Intent i) {
        super.onTaskRemoved(i);
    }

    /**
     * Reads the action without a null check, so every start intent must carry one of the actions
     * above. START_NOT_STICKY means the system does not restart the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // startSaver gets an empty name and does nothing.
            String filename = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // hasChanged is true, for example when lastChangeTime 500 is greater than lastSaveTime
            // 300.
            if (!intent.getBooleanExtra("com.valronex.anggacandracovermusikmp3.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Loads into whatever name was resolved. When the loader replies, the receiver adopts
            // the result only if that name is current at that point.
            startLoader(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The OVERWRITE extra only decides whether a cached copy is checked for. The request
            // that download passes on always carries OVERWRITE false.
            download(intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI"),
                intent.getBooleanExtra("com.valronex.anggacandracovermusikmp3.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY", false),
                (PendingIntent)intent.getParcelableExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY_INTENT"));

        } else if (action.equals(ACTION_DELETE)) {
            deleteCached(intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Built lazily on the first download and reused. Ongoing, alert-once and no timestamp suit a
     * notice whose text and progress bar are rewritten many times.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Takes the part after the last '/', or after the last '\\' when there is no '/'. So
     * "/data/files/song.mp3" gives "song.mp3", "C:\\music\\a.mp3" gives "a.mp3", a path with no
     * separator comes back unchanged, and null gives "".
     */
    private static String fileNameOf (String path) {
        if (path == null) {
            return "";
        }
        // Dari path, fish out file name-nya doang => filename.ext
        int idxSlash = path.lastIndexOf('/');
        if (idxSlash < 0) {
            // Windows style
            idxSlash = path.lastIndexOf('\\');
        }
        if (idxSlash >= 0) {
            return path.substring(idxSlash + 1);
        }
        return path;
    }

    /**
     * Used only for DOWNLOADED replies tagged with a cache that is no longer current. It copies
     * every extra of the downloader reply, including AUTOPLAY and AUTOPLAY_INTENT, and then sets
     * the cache filename, key and path. An empty value for any of these three means nothing is
     * started.
     */
    private void startUpdater (String cacheFilename, String key, String path, Intent extrasFrom) {
        if (cacheFilename == null || cacheFilename.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.valronex.anggacandracovermusikmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (extrasFrom != null) {
            intent.putExtras(extrasFrom.getExtras());
        }
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.KEY", key);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Sets loadingFilename before starting the loader, so a repeat request for the same name
     * before the reply is ignored. The loader intent carries no MERGE_AND_DELETE flag, so its
     * reply takes the normal LOADED path.
     */
    final void startLoader (String toFilename) {
        if (toFilename == null || toFilename.length() <= 0 || toFilename.equals(loadingFilename)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME", toFilename);
        loadingFilename = toFilename;

        startService(intent);

        if (toFilename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * The savingTime stamp is what a later SAVED reply copies into lastSaveTime. Example: the save
     * starts at 100, an item changes at 105, then SAVED arrives. lastSaveTime becomes 100, which
     * is less than 105, so hasChanged stays true and the change is saved next time.
     */
    private void startSaver (String toFilename, AudioCacheMap withItems) {
        if (toFilename == null || toFilename.length() <= 0 || withItems == null || toFilename.equals(savingFilename)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(toFilename, withItems);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME", toFilename);
        savingFilename = toFilename;
        savingTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Both times start at 0, so nothing counts as changed until the first status change. Every
     * status change and every adopted load move lastChangeTime forward.
     */
    private boolean hasChanged () {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * With an empty currentFilename, startSaver returns without saving, so a service that never
     * switched caches writes nothing.
     */
    private void saveCurrentCache () {
        if (hasChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Handles a MERGE_AND_DELETE load of another cache file. It adopts the map registered under
     * that name as the current map, merges the current items into it, and removes the old file's
     * traces: its file, its registry entry and, through the not-found flag, any future request. It
     * returns true only when a map was registered under toFilename.
     */
    private boolean mergeAndDelete (final String toFilename) {
        // Bukan ganti cache. switchCache() yang digunakan untuk ganti cache
        if (toFilename == null || toFilename.length() <= 0 || toFilename.equals(currentFilename)) {
            return false;
        }

        // Cache tersedia tanpa delay
        AudioCacheMap cacheToDelete = AudioCacheService.getCache(toFilename);

        // Merge items in current cache into that one
        if (cacheToDelete != null) {
            if (cacheToDelete != null) {
                cacheToDelete.deleteListener = deleteListener;
                cacheToDelete.statusListener = statusListener;
                // Merge current cache into this cache
                if (cacheToDelete != cache && cache != null) {
                    // Merges into the loaded map and then adopts it, so items from both end up in
                    // one map while the old one is dropped. The merge is skipped when the two are
                    // the same object.
                    cacheToDelete.merge(cache);
                }
                cache = cacheToDelete;
                // Points the current name's registry entry at the adopted map, so a later getCache
                // of the current name returns this map rather than the one just replaced. With an
                // empty currentFilename this does nothing.
                AudioCacheService.putCache(currentFilename, cache); // sync
            }

            // Delete the loaded file
            final File file = getFileStreamPath(toFilename);
            final String path = file.getAbsolutePath();
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete (boolean success) {
                            if (success) {
                                // File berhasil dihapus

                            } else {
                                // File gagal dihapus
                            }
                        }
                    }).execute(new String[]{path});
            }

            // Flagging the name means loadAndMerge will never request this file again, even if the
            // deletion above failed.
            markNotFound(this, toFilename);
            AudioCacheService.putCache(toFilename, null);

            return true;
        }

        return false;
    }
    /**
     * An empty or null name is ignored. A null map removes the entry, because ConcurrentHashMap
     * does not accept null values.
     */
    public static void putCache (String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }

        if (cachesByName != null) {
            if (cache != null) {
                cachesByName.put(filename, cache);
            } else {
                cachesByName.remove(filename);
            }
        }
    }
    /**
     * Returns null for an empty name, before the registry exists, or for an unregistered name.
     * setCurrentCache treats null as needing a load.
     */
    public static AudioCacheMap getCache (String filename) {
        if (filename == null || filename.length() <= 0 || cachesByName == null) {
            return null;
        }
        return cachesByName.get(filename);
    }

    private void saveCache (String filename) {
        startSaver(filename, cache);
    }

    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process whose filters include that category get it.
     */
    final void broadcastLoaded (String toFilename) {
        final Intent i = new Intent();
        i.setAction("com.valronex.anggacandracovermusikmp3.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME", toFilename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded (String fromUri, String toPath) {
        final Intent i = new Intent();
        i.setAction("com.valronex.anggacandracovermusikmp3.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", fromUri);
        i.putExtra("com.valronex.anggacandracovermusikmp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted (String fromUri, String toPath) {
        final Intent i = new Intent();
        i.setAction("com.valronex.anggacandracovermusikmp3.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", fromUri);
        i.putExtra("com.valronex.anggacandracovermusikmp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled (String toFilename) {
        final Intent i = new Intent();
        i.setAction("com.valronex.anggacandracovermusikmp3.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME", toFilename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends no message and an empty FILE, for loader and saver failures that carry no URI.
     */
    final void broadcastError () {
        final Intent i = new Intent();
        i.setAction("com.valronex.anggacandracovermusikmp3.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valronex.anggacandracovermusikmp3.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage (String fromUri, String message) {
        final Intent i = new Intent();
        i.setAction("com.valronex.anggacandracovermusikmp3.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valronex.anggacandracovermusikmp3.extra.ERROR_MESSAGE", message);
        i.putExtra("com.valronex.anggacandracovermusikmp3.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Calls name.length() without a null check, so the name must not be null. When no cache name
     * is set yet, the items gathered so far are carried into the new cache through load=true.
     * Otherwise the old map is registered and saved under its own name, and the new cache starts
     * from its registered map or a fresh one.
     */
    @Override
    public final void switchCache (String name) {
        if (name.length() <= 0) {
            return;
        }

        if (cache != null) {
            if (name.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                setCurrentCache(name, true);
                return;
            }
            // Simpan cache lama
            AudioCacheService.putCache(currentFilename, cache);
            saveCache(currentFilename);
        }

        setCurrentCache(name, false);
    }

    /**
     * Two outcomes. If the name is not registered, a placeholder map is registered under it and a
     * loader is started; with load set, the existing map serves as the placeholder. If the name is
     * registered, that map is adopted, and with load set the old map is merged into it. Either way
     * currentFilename becomes this name.
     */
    private void setCurrentCache (String filename, boolean load) {
        if (getCache(filename) == null) {
            // Cache belum tersedia, satu-satunya cara adalah delay dan load. With load set, the
            // items collected so far are the placeholder, which the loaded map absorbs.
            if (!load || cache == null)
                cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            // Registering the placeholder right away means a later getCache of this name finds a
            // map even before the loader replies.
            AudioCacheService.putCache(filename, cache);
            startLoader(filename);

        } else {
            // Cache tersedia tanpa delay
            final AudioCacheMap registered = getCache(filename);
            registered.deleteListener = deleteListener;
            registered.statusListener = statusListener;
            // When the LOADED reply comes, the receiver calls this with load true. If the loader
            // has replaced the registry entry, the placeholder differs from the registered map and
            // its items are merged in; if not, both are the same object and nothing is merged.
            if (load && cache != null && registered != cache)
                registered.merge(cache);

            cache = registered;
        }

        currentFilename = filename;
    }

    /**
     * These accessors pass straight to the current map and return neutral defaults ("", false, an
     * empty CacheItem) once onDestroy has set the map to null.
     */
    @Override
    public final String getCachePath (final String uriAsRef) {
        return cache != null ? cache.getPath(uriAsRef) : "";
    }

    @Override
    public final boolean isCached (final String uriAsRef) {
        return cache != null ? cache.isCached(uriAsRef) : false;
    }

    @Override
    public final boolean isTracked (final String uriAsRef) {
        return cache != null ? cache.isTracked(uriAsRef) : false;
    }

    @Override
    public final void setStatus (final String uriAsRef, final CacheItem.CacheState state) {
        if (cache != null)
            cache.setStatus(uriAsRef, state);
    }

    @Override
    public final CacheItem getCacheItem (final String uriAsRef) {
        return cache != null ? cache.getItem(uriAsRef) : CacheItem.empty();
    }

    @Override
    public final void setCached (final String uriAsRef, final boolean cached) {
        if (cache != null) {
            cache.setCached(uriAsRef, cached);
        }
    }

    @Override
    public final void setProgress (final String uriAsRef, final int progress) {
        if (cache != null) {
            cache.setProgress(uriAsRef, progress);
        }
    }

    /**
     * Null-safe because downloadingUris is null whenever no request is in flight.
     */
    final boolean isPending (final String uriAsRef) {
        return (downloadingUris != null && uriAsRef != null) && downloadingUris.contains(uriAsRef);
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean queueDownload (final String fromUri) {
        return download(fromUri, false, false, null);
    }

    private void addDownloading (final String fromUri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(fromUri);
    }

    /**
     * Sets the set back to null when it becomes empty, which isPending relies on as meaning "none
     * in flight".
     */
    private void removeDownloading (final String fromUri) {
        if (downloadingUris == null) {
            return;
        }
        downloadingUris.remove(fromUri);
        if (downloadingUris.isEmpty()) {
            downloadingUris = null;
        }
    }

    /**
     * Clamps at 0, so an extra reply cannot drive the count negative. Example: two downloads start
     * and the count reaches 2. The first reply takes it to 1, and the second takes it to 0, which
     * saves the cache if it changed and removes the foreground notification.
     */
    private void decrementPendingDownloads () {
        pendingDownloads--;
        if (pendingDownloads <= 0) {
            pendingDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Returns true in three cases: the URI is already in flight, a cached copy exists (status
     * READY plus an ALREADY_IN_CACHE broadcast), or a request has been sent. It returns false when
     * there is no cache, the URI is empty, or the device is offline. A second call for a pending
     * URI sends nothing.
     */
    @Override
    public final boolean download (final String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        // The notification is built before the checks below, and it is only shown if the request
        // actually goes out.
        final Notification notification = getNotificationBuilder()
            .setContentText("").build();

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A cached flag whose file has gone missing does not count, so the download proceeds and
        // replaces the file.
        if (!overwrite && cache.isCached(fromUri)) {
            final String path = cache.getPath(fromUri);
            if (new File(path).exists()) {
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction("com.valronex.anggacandracovermusikmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        if (!NetworkState.isConnected()) {
            return false;
        }

        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Pastikan folder ada
        new File(cache.getDirectory()).mkdirs();

        // Generate nama file sekaligus membuat referensi file dalam cache map
        String name = cache.generateFileName(fromUri); // "filename"
        cache.setFileName(fromUri, name); // "filename"

        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TO_PATH", cache.getPath(fromUri)); // "cache/filename"
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY", autoplay);
        // Replies carry this tag back. If the current cache has changed in the meantime, a
        // DOWNLOADED reply is routed through startUpdater into the cache that asked.
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.valronex.anggacandracovermusikmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // Counted and shown only for a request that reaches the downloader, whose reply takes the
        // count down again. All downloads share one notification id, and progress updates replace
        // its content in place.
        pendingDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // The URI is added to the in-flight set only after the downloader has been started. From
        // then on, repeat calls return true at the top of this method.
        startService(intent);
        addDownloading(fromUri);

        return true;
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING. Status and the pending count change when
     * the downloader sends its CANCELLED reply, not here.
     */
    @Override
    public final void cancelDownload (String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheItem.CacheState state = cache.getStatus(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.valronex.anggacandracovermusikmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", fromUri);
            intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Requires a connection and a cached flag. It returns true once the deletion has started or
     * the entry has been forced to uncached. A cached entry with an empty path also returns true
     * but changes nothing.
     */
    @Override
    public final boolean deleteCached (final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!NetworkState.isConnected()) {
            return false;
        }

        if (!cache.isCached(fromUri)) {
            return false;
        }

        final String path = cache.getPath(fromUri);
        if (path != null && path.length() > 0) {
            // Hapus file-nya juga, sinkronkan state
            if (new File(path).exists()) {
                // Deletion runs asynchronously, so the cached flag and the READY status change
                // only when the callback reports success. A failure leaves the entry cached and
                // sends an ERROR broadcast.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete (boolean success) {
                            if (success) {
                                // Disinkronkan juga di cache
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                // Kasih tau UI bahwa ada berubahan state
                                broadcastDeleted(fromUri, path);

                            } else {
                                // File gagal dihapus
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String[]{path});

            } else {
                // File gak ada, ngapus paksa dari cache juga deh
                cache.setCached(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * The filename must not be null. Names flagged as not found, and the current name, are
     * skipped. This load does not use loadingFilename, so it runs alongside a normal load, and its
     * reply goes to mergeAndDelete.
     */
    @Override
    public final void loadAndMerge (final String filename) {
        if (filename.length() <= 0) {
            return;
        }

        boolean notFound = false;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean(PREFS_KEY_NOT_FOUND_PREFIX + filename, false);
        }
        if (notFound || filename.equals(currentFilename)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME", filename);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * apply() writes the flag asynchronously. Once written, it makes loadAndMerge skip the name
     * for good.
     */
    private static void markNotFound (Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean(PREFS_KEY_NOT_FOUND_PREFIX + filename, true);
        editor.apply();
    }

    /**
     * Handles loader replies. MERGE_AND_DELETE replies go to mergeAndDelete or set the not-found
     * flag. Other replies count only when their name matches the current name or the load in
     * flight, and they clear loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.valronex.anggacandracovermusikmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                if (intent.getBooleanExtra("com.valronex.anggacandracovermusikmp3.extra.MERGE_AND_DELETE", false)) {

                    // Stamping the change time means the merged map is written by the next
                    // conditional save.
                    if (mergeAndDelete(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }

                } else if (filename.equals(currentFilename)) {

                    // load=true merges the items gathered in the placeholder map into the map the
                    // loader registered, and adopts that map as current.
                    setCurrentCache(filename, true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                } else if (filename.equals(loadingFilename)) {
                    // A cache that is not current: the loader has registered its map, so this load is over.
                    loadingFilename = "";
                }


            } else if ("com.valronex.anggacandracovermusikmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFilename = "";

            } else if ("com.valronex.anggacandracovermusikmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME");

                if (intent.getBooleanExtra("com.valronex.anggacandracovermusikmp3.extra.MERGE_AND_DELETE", false)) {
                    // Save flag biar request berikutnya kedepannya gak dilakukan...
                    markNotFound(AudioCacheService.this, filename);

                } else {
                    // File not found, laporkan error

                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }
                    broadcastError();
                    loadingFilename = "";
                }


            } else if ("com.valronex.anggacandracovermusikmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME");

                if (!intent.getBooleanExtra("com.valronex.anggacandracovermusikmp3.extra.MERGE_AND_DELETE", false)) {

                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies for downloads recorded into a cache other than the current one. The download
     * slot is released only if the URI is still in flight, because the downloader receiver may
     * already have released it when the current map also tracked the URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.valronex.anggacandracovermusikmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                final String path = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.PATH");

                // Perform autoplay if requested
                boolean autoplay = intent.getBooleanExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY", false);
                // Sends the caller's PendingIntent when the reply asks for autoplay. A cancelled
                // intent is ignored, so the rest of the handling still runs.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();

                        } catch (PendingIntent.CanceledException x) {
                            // Ignored
                        }
                    }
                }

                // Only a still-pending key gives back its slot, which keeps the count from being
                // lowered twice for one download. DOWNLOADED is broadcast either way.
                if (isPending(key)) {
                    removeDownloading(key);
                    broadcastDownloaded(key, path);
                    decrementPendingDownloads();

                } else {
                    broadcastDownloaded(key, path);
                }

            } else if ("com.valronex.anggacandracovermusikmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (!isPending(key)) {
                    return;
                }
                removeDownloading(key);
                decrementPendingDownloads();

            } else if ("com.valronex.anggacandracovermusikmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (!isPending(key)) {
                    return;
                }
                removeDownloading(key);
                decrementPendingDownloads();
            }
        }
    }

    /**
     * Acts only on replies whose name matches savingFilename. Every outcome clears the save guard
     * and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.valronex.anggacandracovermusikmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // Copies the start time of the save rather than the reply time, so changes made
                // while the save ran still count as unsaved.
                lastSaveTime = savingTime;
                final Intent i = new Intent();
                i.setAction("com.valronex.anggacandracovermusikmp3.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
                savingFilename = "";
                // The queued load starts only after the save guard has been cleared.
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }

            } else if ("com.valronex.anggacandracovermusikmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }


            } else if ("com.valronex.anggacandracovermusikmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastError();
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * A reply is handled against the current map when its tag names the current cache or when the
     * current map already tracks its URI. Replies matching neither are handled only for
     * DOWNLOADED, which goes to startUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (final Context context, final Intent intent) {

            final String action = intent.getAction();

            // Identify audio cache filename
            String audioCacheFilename = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFilename = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            String fileUri, toPath;

            if ("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fileUri = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (isCurrentFilename || cache.isTracked(fileUri))) {
                    toPath = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.TO_PATH");
                    // Status
                    cache.setStatus(fileUri, CacheItem.CacheState.DOWNLOADING);
                    // Records the URI as in flight even if this service did not start it, so the
                    // later reply gives back a pending slot.
                    addDownloading(fileUri);
                    final Intent i = new Intent();
                    i.setAction("com.valronex.anggacandracovermusikmp3.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", fileUri);
                    i.putExtra("com.valronex.anggacandracovermusikmp3.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(i);
                }

            }
            // markPendingComplete is read before removeDownloading, because after removal
            // isPending would be false and the slot would never be given back.
            if ("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fileUri = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrentFilename || cache.isTracked(fileUri)) {
                        toPath = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.TO_PATH");
                        // File selesai didownload
                        cache.setCached(fileUri, true);
                        // Update state di cache
                        cache.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
                        // Perform autoplay if requested
                        boolean autoplay = intent.getBooleanExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();

                                } catch (PendingIntent.CanceledException x) {
                                    // Ignored
                                }
                            }
                        }
                        // Kasih tau UI bahwa ada file baru yg selesai didownload
                        boolean markPendingComplete = isCurrentFilename || isPending(fileUri);
                        removeDownloading(fileUri);
                        broadcastDownloaded(fileUri, toPath);
                        if (markPendingComplete) {
                            decrementPendingDownloads();
                        }
                    }

                    // Sinkronisasi hasil download ke cache asalnya
                    if (!isCurrentFilename) {
                        toPath = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.TO_PATH");
                        startUpdater(audioCacheFilename, fileUri, toPath, intent);
                    }
                }

            } else if ("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Shows the file name of the target path and a bar of the bytes so far out of the
                // total. For example, 1048576 of 4194304 bytes fills a quarter of the bar.
                fileUri = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (isCurrentFilename || cache.isTracked(fileUri))) {
                    long progressBytes = intent.getLongExtra("com.valronex.anggacandracovermusikmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.valronex.anggacandracovermusikmp3.extra.TOTAL_BYTES", 0);
                    toPath = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.TO_PATH");
                    final String contentText = toPath != null ? fileNameOf(toPath) : "";
                    Notification notification = getNotificationBuilder()
                        .setContentText(contentText)
                        .setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Uses the id that startForeground posted, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fileUri = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (isCurrentFilename || cache.isTracked(fileUri))) {
                    // Reset status
                    cache.setStatus(fileUri, CacheItem.CacheState.CANCELLED);
                    // Gives back the slot for replies tagged current, or for URIs still in flight,
                    // matching how download counted them.
                    if (isCurrentFilename || isPending(fileUri)) {
                        removeDownloading(fileUri);
                        decrementPendingDownloads();
                    }
                }

            } else if ("com.valronex.anggacandracovermusikmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                fileUri = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (isCurrentFilename || cache.isTracked(fileUri))) {
                    cache.setStatus(fileUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.ERROR_MESSAGE");
                    // Forwards the downloader's message when there is one. Otherwise it sends a
                    // plain ERROR with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent i = new Intent();
                        i.setAction("com.valronex.anggacandracovermusikmp3.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.valronex.anggacandracovermusikmp3.extra.ERROR_MESSAGE", errorMessage);
                        i.putExtra("com.valronex.anggacandracovermusikmp3.extra.FILE", fileUri);
                        broadcastManager.sendBroadcast(i);

                    } else {
                        broadcastError();
                    }

                    if (isCurrentFilename || isPending(fileUri)) {
                        removeDownloading(fileUri);
                        decrementPendingDownloads();
                    }
                }
            }
        }
    }
}
