/*
 * Runs playlist work on the single worker thread of an IntentService. Load intents read a playlist
 * file and reject it if stale, expand intents rebuild the current playlist from string-array
 * resources, and save intents write the current playlist to a file. Each outcome goes out as a
 * local broadcast whose extras carry a status name, filename or playlist id. The static
 * currentPlaylist is the shared hand-off: a successful load or expand replaces it just before
 * broadcasting, and expand and save read it. Every status change is committed to private
 * preferences so static helpers can query progress, and a cancel intent is caught on the main
 * thread through volatile fields.
 */
package com.valronex.anggacandracovermusikmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * PlaylistManager: Queuing service (IntentService) that loads, expands and saves playlists,
 * handling one queued intent at a time.
 */
public class Audio586309_PlaylistManager extends IntentService {

    // Actions supported
    private static final String ACTION_PREFIX = "com.valronex.anggacandracovermusikmp3.Audio586309.PlaylistManager.";
    /**
     * Every action shares ACTION_PREFIX, which getActionPrefix exposes, and onHandleIntent
     * dispatches on exact string equality with these constants.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand as soon as it is delivered, instead of waiting behind queued
     * work.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Result-status broadcasts supported
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Outcome broadcasts are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this app process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Intent extras used in load, expand and save playlist
    private static final String EXTRA_FILENAME = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.FILENAME";
    /**
     * Holds PlaylistStatus.name(), which a receiver can turn back into the constant with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.STATUS";
    /**
     * Staleness limit for a load. Zero or less turns the age check off, and a missing extra falls
     * back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four resource-id extras name string-array resources that the expander reads together.
     * An absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Name of the preferences file holding the persisted status
    private static final String PREFERENCES_NAME = "com.valronex.anggacandracovermusikmp3.Audio586309.PlaylistManager";

    // Private vars
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from the main thread by a cancel intent and read on the worker thread, hence volatile.
     * Once set it stays true for this service instance, so every later load or expand that
     * instance handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for the latest read or write, so onStartCommand and onDestroy can flag it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Holds the latest expander for the same reason, so a cancel can reach an expansion that is in
     * progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers. Handlers copy it into a local before use so it cannot be swapped
     * mid-operation.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate and used for every outcome broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * @param filename local (unqualified) playlist file that we're intending on loading
     * @return an intent appropriately set up to load that playlist locally
     */
    static Intent createLoadIntent(Context context, String filename){

        // A max age of 0 disables the stale check in loadPlaylist, so a file of any age is
        // accepted. Intents built without this extra get the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio586309_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio586309_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio586309_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service context is usable only after attachment, not in the
        // constructor.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // During a save the loader is left alone so an in-progress write can finish. Otherwise an
        // active read or write is flagged cancelled, which loadPlaylist checks once read returns.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // An expander that is still fetching or merging is cancelled; the expand handler checks
        // isCancelled after build.
        if (playlistExpander != null && (playlistExpander.isFetching() || playlistExpander.isMerging())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {

        // Check if this is a cancel loading or expanding.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so the cancel is signalled through the volatile flag and the live loader and
            // expander.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf() with no start id stops the service now rather than after the queue
            // drains, and onDestroy then applies its own cancel checks.
            stopSelf();
        }

        // The cancel intent is still passed on, so it is also queued and reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startid);
    }

    /*
     * Here we handle the intents queueing up at this service
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();

            // Check the intent action if its Load playlist
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                // A null or empty name fails at once with ERROR_LOADING. When the name is null,
                // the error broadcast has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // LOAD PLAYLIST HERE
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }

                // Check for canceled load, canceled expand
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // This covers a cancel from onStartCommand or onDestroy that arrives while
                    // read or createPlaylist is running. A cancelled load returns null, so the check must
                    // come before the null test below.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // The status in this broadcast is CANCELLED_LOADING, which lets receivers tell
                    // a cancel from a failed read.
                    broadcastError(filename, null);
                    return;
                }

                // Here status names the reason loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING. It is still LOADING when the loader failed without throwing.
                if (playlist == null) {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    return;
                }

                if (playlist != null) {

                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Now set this playlist as the current one, so broadcast listeners can retrieve it if needed.
                    currentPlaylist = playlist;

                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    // The id lets receivers check that getCurrentPlaylist returns the playlist
                    // this load produced; status, already FRESH, is not sent here.
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }

            // Playlist EXPAND action
            else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING is persisted so isExpanding and isSavingOrExpanding report true while
                // tracks are added.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null; // playlist we're attempting to expand

                final Playlist thisPlaylist = currentPlaylist; // freeze the currentPlaylist in current state from our perspective, in case it changes underneath us

                // Expanding needs a playlist already loaded, expanded or set through
                // setCurrentPlaylist. Without one, the error broadcast carries neither filename
                // nor id.
                if (thisPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String thisPlaylistId = thisPlaylist.id;

                String filename = null;

                // Each missing resource-id extra becomes 0.
                Integer filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                Integer titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                Integer descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                Integer trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING
                // instead of writing.
                boolean saveOnComplete = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Check for cancellation notice (set in onStartCommand)
                if (cancelled) {
                    // A pending cancel is honoured before any resource arrays are read.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, thisPlaylistId);
                    return;
                } else {
                    if (thisPlaylist != null) {

                        final Resources resources = getResources();
                        if (resources != null) {
                            // Pull playlist track arrays from Resources as an expander task
                            playlistExpander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.name);
                            if (playlistExpander != null) {
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions and track types.
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                // Keep the metadata of the existing 'thisPlaylist'.
                                playlistExpander.baseUri = thisPlaylist.baseUri;
                                playlistExpander.author = thisPlaylist.author;
                                playlistExpander.description = thisPlaylist.description;
                                playlistExpander.imageUri = thisPlaylist.imageUri;

                                // Expand this built-in playlist
                                playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                }

                // Checked after build, so a cancel that lands while tracks are being added
                // overrides the built result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, thisPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first. currentPlaylist is then replaced ahead of the
                    // broadcast, so a receiver calling getCurrentPlaylist gets the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Now set this playlist as the current one, so broadcast listeners can retrieve it if needed.
                        currentPlaylist = playlist;

                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    if (saveOnComplete) {
                        // The save runs inside this same handler call, so it ends in SAVED or
                        // ERROR_SAVING before the next queued intent starts, and status moves from
                        // EXPANDED to SAVING.
                        savePlaylist(playlist, filename);
                    }

                } else {
                    // Reached when resources were unavailable or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, thisPlaylistId);
                }

            }

            // Playlist SAVE action
            else if (ACTION_SAVE.equals(action)) {

                // SAVING keeps onDestroy from cancelling the loader while the write is in
                // progress.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist; // take a copy of whatever the currentPlaylist is, so it doesn't change underneath us from another thread
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // SAVE PLAYLIST HERE
                savePlaylist(playlist, filename);
            }

            // Cancel
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here: cancellation is handled in onStartCommand
            }
        }
    }

    /*
     * broadcastError(String, String)
     * Broadcast in the event of an error
     */
    private void broadcastError(String filename, String playlistId) {

        // Carries the current status name. Filename and id are added only when non-null, so
        // receivers must treat a missing extra as unknown.
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        // Replacing the field makes this loader the one that onStartCommand and onDestroy will
        // cancel.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before read so the age is measured from when this request began.
                long now = System.currentTimeMillis();

                playlistLoader.read(this, filename);

                // A cancelled or failed read returns null and leaves status at LOADING. The caller
                // tells a cancel apart by asking the loader again.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }

                // stale check
                long fileAge = (now - playlistLoader.lastModifiedMillis);
                // With now 10,000, lastModifiedMillis 4,000 and max age 5,000, the age is 6,000,
                // which is over the limit, so the result is STALE. A lastModifiedMillis of 12,000
                // gives an age of -2,000, which is treated as stale too.
                if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent publishes it as
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException exception) {
                // FileNotFoundException extends IOException, so it must be caught first to be
                // reported as NOT_FOUND.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException exception) {
                exception.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception; the error status is stored and null is returned.
            setStatus(errorStatus);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A missing playlist or a null or empty name is reported as ERROR_SAVING without touching
        // any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to write and replaces the field. A cancel intent can still
        // flag it, but onDestroy skips it because status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, filename);
            // SAVED is stored before the broadcast, so a receiver calling readStatus sees it.
            setStatus(PlaylistStatus.SAVED);

            final Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(resultIntent);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /*
     * Set the status and commit the change to persistent storage in preferences.
     */
    private void setStatus(PlaylistStatus status) {

        // The field is updated first for this instance's broadcasts, then persisted for the static
        // readers.
        this.status = status;

        final SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit, unlike apply, blocks until written, so a readStatus call that follows
                // sees the new value. It runs on the worker thread because setStatus is reached
                // only from onHandleIntent.
                editor.commit();
            }
        }
    }

    /*
     * Status queries, based on the status persisted in preferences
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, so it reflects the last status committed by any instance of
        // this service.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * UNKNOWN is returned when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // We read our own preferences back in the get status method.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf needs the stored text to match a constant's name exactly, as setStatus
            // writes it; any other text makes it throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /*
     * Current playlist accessors
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Expand and save act on whatever playlist is set here when their intent is handled.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix(){
        // Lets other classes build or match the action and broadcast strings, which all start with
        // this prefix.
        return ACTION_PREFIX;
    }

}
