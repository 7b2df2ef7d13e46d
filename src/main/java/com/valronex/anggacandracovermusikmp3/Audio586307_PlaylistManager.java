package com.valronex.anggacandracovermusikmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding (i.e. filling in missing data)
 * and saving playlists in a background thread.
 *
 * @see android.app.IntentService
 */
public class Audio586307_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate. Every broadcast in this class uses it, so no handler may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives each service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread. Once true it stays
	 * true for this instance, so later load and expand requests report cancellation.
	 */
	private volatile boolean cancelled;
	/** Holds the status of this manager: LOADING, EXPANDING, SAVING, ERROR_SAVING, etc. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_PREFIX = "com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager.";
	/** Name of the shared preferences file holding the status. */
	private static final String PREFS_NAME = "com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.";

	/** Loads a playlist from a file. */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Expands the current playlist (that already is loaded in memory). */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Saves the current playlist to a file. */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Cancels an ongoing save, load or expand operation. */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Default maximum playlist age when none is given: one day. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Creates an intent to load playlist request.
	 *
	 * @param context  The context.
	 * @param filename The filename containing the playlist to load.
	 * @return An intent to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio586307_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Zero disables the age check.
		return intent;
	}

	/**
	 * Loads the playlist.
	 *
	 * @param filename The filename containing the playlist to load.
	 * @param maxAgeMilliSecs The maximum age of the file (in milliseconds). If the file is older
	 * than this age, nothing will be loaded and the status becomes STALE.
	 * If it is 0 or negative, then this parameter is ignored.
	 * @return The loaded playlist, or null if nothing was loaded. To find out why there was no
	 * loaded playlist, check the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// Taken before reading, so the time spent reading does not add to the file's age.
			long startTimeMilliSecs = System.currentTimeMillis();

			playlistLoader.read(this, filename);
			// Returns without touching the status; the caller decides what to report.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return null;
			}

			// Reject files older than the maximum age.
			long ageMillisecs = startTimeMilliSecs - playlistLoader.lastModifiedMillis;
			// A modification time in the future also counts as stale. Example: with a limit of
			// 86400000 (one day), a file changed 25 hours earlier has an age of 90000000 and is
			// rejected.
			if (maxAgeMilliSecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMilliSecs)) {
				updateStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = playlistLoader.createPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);

			// Runs before onHandleIntent stores the playlist as current.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException fnf) {
			// Must stay before the IOException handler, since FileNotFoundException is a subclass
			// of it.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Gets the status of the playlist from shared preferences. If no status is found, then the
	 * method defaults to UNKNOWN.
	 *
	 * @return The status of the playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.
		 getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// updateStatus stores enum names under this key; valueOf throws
			// IllegalArgumentException for any other string.
			result = PlaylistStatus.valueOf(
			 sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/** @return The prefix for all package specific actions. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Stores a reference to the current playlist.
	 * @param playlist The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the playlist file. Overwrites it.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set again here because expandPlaylist calls this method directly, without passing
		// through the SAVING update in onHandleIntent.
		updateStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.write(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			// Success, the playlist has been saved.
			Intent playlistSaved = new Intent();
		    playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(playlistSaved);
		} catch (IOException ex) {
			ex.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Replaces the current playlist with an expanded one built from four string-array resources
	 * named by id in the intent, then saves it if asked. Each outcome is reported through the
	 * status and a broadcast.
	 */
	private void expandPlaylist(Intent intent) {

		updateStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = currentPlaylist;
		if (playlist == null) {
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		// Captured now because playlist may be set to null below.
		String playlistId = playlist.id; // For error messages.

		// All four ids must be supplied. A missing extra gives 0, which is not a valid resource
		// id, so getStringArray throws Resources.NotFoundException.
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Only an empty filename is excluded here. A null one goes on to savePlaylist, which
		// reports ERROR_SAVING.
		boolean saveAfterExpanding = !"".equals(filename)
		 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		// Checked before any resource is read, so a cancelled request does no work.
		if (cancelled) {
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			playlist = null;
			return;
		} else if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {

				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (playlistExpander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);

					// Carry the original playlist's settings over as defaults.
					playlistExpander.description = playlist.description;
					playlistExpander.category = playlist.category;
					playlistExpander.defaultFeed = playlist.defaultFeed;
					playlistExpander.feedsOnly = playlist.feedsOnly;

					playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
				} else {
					playlist = null;
				}

			} else {
				playlist = null;
			}
		}

		// Expansion may have been cancelled meanwhile.
		if (playlistExpander != null && playlistExpander.isCancelled()) {
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}

		if (playlist != null) {
			updateStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);

			if (playlist != null) {
				// currentPlaylist is replaced before the broadcast goes out, so receivers calling
				// getCurrentPlaylist get the expanded playlist.
				Intent playlistExpanded = new Intent();
			    playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
				// Update the current playlist.
				currentPlaylist = playlist; // This is the expanded playlist!
				playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(playlistExpanded);
			}

			// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
			// ERROR_SAVING.
			if (saveAfterExpanding) { // Did we want to save to file too?
				savePlaylist(playlist, filename);
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	/**
	 * The preferences copy lets readStatus and the is... helpers see the status from other
	 * components. commit() writes synchronously, so the value is stored before the next step runs.
	 */
	private void updateStatus(PlaylistStatus newStatus) {

		status = newStatus;

		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefEditor = sharedPrefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", newStatus.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Reports the current status as an error.
		Intent errorIntent = new Intent();
	    errorIntent.setAction(BROADCAST_ERROR);
	    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Retrieves the last loaded or expanded playlist.
	 *
	 * @return The current playlist to return.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks if the current playlist is being expanded. This is based on the 
	 * status of the {@link Audio586307_PlaylistManager}.
	 * @param context The context telling this method which {@link SharedPreferences}
	 * file to load to get the status.
	 * @return <tt>true</tt> if the playlist is being expanded, <tt>false</tt>
	 * if it is not being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {

		// The status comes from the preferences file, so it reflects the last value written,
		// possibly by an earlier process.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist is being loaded or expanded. This is based on the
	 * status of the {@link Audio586307_PlaylistManager}.
	 * @param context The context telling this method which {@link SharedPreferences}
	 * file to load to get the status.
	 * @return <tt>true</tt> if the playlist is being loaded or expanded, <tt>false</tt>
	 * if it is not being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

  		PlaylistStatus status =  readStatus(context);
  		return status == PlaylistStatus.LOADING
  				|| status == PlaylistStatus.EXPANDING;
  	}

	/**
	 * Checks if the playlist is being saved or expanded. This is based on the
	 * status of the {@link Audio586307_PlaylistManager}.
	 * @param context The context telling this method which {@link SharedPreferences}
	 * file to load to get the status.
	 * @return <tt>true</tt> if the playlist is being saved or expanded, <tt>false</tt>
	 * if it is not being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status =  readStatus(context);
		return status == PlaylistStatus.SAVING
		 || status == PlaylistStatus.EXPANDING;
	}

	public Audio586307_PlaylistManager() {
		super("Audio586307_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// Skipped while the status is SAVING, so a save in progress is not cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
			 && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if (playlistExpander != null
		 && (playlistExpander.isFetching() || playlistExpander.isMerging())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// The one-day default applies only when the extra is absent; createLoadIntent always
			// sets it to 0.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
			 DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// A cancel can arrive from onStartCommand during loading, so all three flags are
			// checked before anything is reported as loaded.
			if (!cancelled	// Additionally, we check for cancellation!
			 && (playlistLoader == null || !playlistLoader.isCancelled())
			 && (playlistExpander == null || !playlistExpander.isCancelled())) {
				if (playlist != null) {

					if (playlist != null) {
						// Success, the playlist has data!
						Intent playlistLoaded = new Intent();
					    playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
					    playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistLoaded.putExtra(EXTRA_FILENAME, filename);
						playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(playlistLoaded);
					}
				} else {
					// Nothing was loaded; report why.
					Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	 				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells receivers
					// why nothing was loaded.
					playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(playlistNotLoaded);
				}
			} else {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			expandPlaylist(intent);

		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel reaches a running job
		// at once instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// onDestroy then cancels any expander still fetching or merging.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
