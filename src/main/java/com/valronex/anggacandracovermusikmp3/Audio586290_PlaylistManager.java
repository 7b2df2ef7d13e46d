/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, sharing one
 * static current playlist between these steps. Each step records a status enum both in a field and
 * in SharedPreferences, so other components can query it through the static helpers. LOAD reads a
 * file through PlaylistLoader, checks its age, builds the playlist and reports through
 * LocalBroadcastManager. EXPAND needs a current playlist from a prior load or setCurrentPlaylist,
 * adds tracks from four string-array resources through PlaylistExpander and can then save. CANCEL
 * is acted on in onStartCommand on the main thread, setting flags that the queued work checks.
 */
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

public class Audio586290_PlaylistManager extends IntentService {

	/**
	 * Action names and broadcast names both start with this prefix; getActionPrefix exposes it so
	 * receivers outside the class can match on it.
	 */
	private static final String ACTION_PREFIX = "com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_FILENAME = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Age limit in milliseconds for LOAD; 0 disables the staleness check in loadPlaylist, and
	 * onHandleIntent falls back to one day when the extra is absent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic before being widened to long.
	 */
	private static final long DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Preferences file shared by saveStatus on the service and loadStatus on any ContextWrapper,
	 * so status can be read without a reference to the running service.
	 */
	private static final String SP_ID = "com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager";
	private static final String SP_FIELD_STATUS = "STATUS";
	private static final String EXTRA_STATUS = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Mirrors the last status passed to saveStatus in this instance and stays UNKNOWN until then;
	 * sendError and the NOT_LOADED broadcast read the reason from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status rather than the field, so callers outside the service see the
	 * last committed value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return loadStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Static, so it outlives a single service instance; it is set after a successful load or
	 * expand and is the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for whichever read or write ran last, so onStartCommand and onDestroy can
	 * mark that operation cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file, without a maximum age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio586290_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist skip the staleness check, so even an old file is
		// loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public Audio586290_PlaylistManager() {
		super("Audio586290_PlaylistManager");
	}

	/**
	 * Returns null when the read is cancelled or fails, when the file is stale or missing, or on
	 * an IOException. For example, with a limit of 86,400,000 and a file modified 90,000,000 ms
	 * ago, age exceeds the limit, status becomes STALE and null is returned. A negative age,
	 * meaning a modification time after now, is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long reloadIfOlderThanMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				// Returning here saves no status, so the persisted status stays LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				long age = now - loader.lastModifiedMillis;
				if (reloadIfOlderThanMillis > 0 && (age < 0 || age > reloadIfOlderThanMillis)) {
					saveStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				saveStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before onHandleIntent sends the
				// LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename; a
	 * null playlist, a null or empty filename, or an IOException leads to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			// Replacing the loader makes a later cancel or onDestroy target this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		if (error) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * The broadcast carries status.name() from the field, so callers run saveStatus first to
	 * record the reason.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio586290_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio586290_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio586290_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field is set before the preference write; commit writes synchronously, so loadStatus
	 * sees the new value once this returns.
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(SP_ID, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(SP_FIELD_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper wrapper) {
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(SP_ID, MODE_PRIVATE);
		if (preferences != null && preferences.contains(SP_FIELD_STATUS)) {
			String statusString = preferences.getString(SP_FIELD_STATUS, PlaylistStatus.UNKNOWN.name());
			loadedStatus = PlaylistStatus.valueOf(statusString);
		}

		return loadedStatus;
	}

	/**
	 * Runs on the main thread even while onHandleIntent is busy, so a cancel takes effect at once
	 * instead of waiting in the queue. The intent is still passed to super, so CANCEL also reaches
	 * onHandleIntent later, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so a write started by savePlaylist is not
		// cancelled on destroy.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isFetching() || expander.isMerging())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @param intent
	 *            the value may be null
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			saveStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long reloadIfOlderThanMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);
			if (filename == null || "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, reloadIfOlderThanMillis);
			// The result counts as cancelled if the flag, the loader or an expander reports
			// cancellation; then CANCELLED_LOADING is saved and an error sent even when a playlist
			// was read.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio586290_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist that a later EXPAND
						// will use.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio586290_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status names the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING when the loader was cancelled or failed without an exception.
					broadcastIntent.putExtra(Audio586290_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audio586290_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				saveStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			saveStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			// Each id must name a string-array resource; a missing extra yields 0, which is not a
			// valid resource id.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlist.id);
				playlist = null;
				return;
			} else if (playlist == null) {
				playlist = null;
			} else {
				Resources resources = getResources();
				if (resources == null) {
					playlist = null;
				} else {
					// The expander starts from the current id and name, receives the remaining
					// metadata below, and builds a new playlist with the added tracks.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander == null) {
						playlist = null;
					} else {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copy the playlist details to the expander:
						expander.description = playlist.description;
						expander.imageUri = playlist.imageUri;
						expander.author = playlist.author;
						expander.info = playlist.info;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// The expander can be cancelled from onStartCommand while it builds. That outcome takes
			// precedence over any result it returned.
			if (expander != null && expander.isCancelled()) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
				return;
			}

			if (playlist != null) {
				saveStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the EXPANDED broadcast and before the optional
				// save, and the shared playlist is replaced by the expanded one.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio586290_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING and an
			// error broadcast.
			saveStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on without running LOAD first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
