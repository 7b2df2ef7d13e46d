/*
 * Runs one MediaPlayer for the playlist a bound screen hands over with setPlaylist. Start intents
 * are routed to play, pause, stopPlayback or a playlist move. play either resumes the paused
 * player or calls startItem, which builds a new player and prepares it asynchronously; onPrepared,
 * onCompletion and onError carry on from there. Every state change goes through setState, which
 * copies it into the playlist, broadcasts it and moves the service in or out of the foreground. A
 * PLAY naming a playlist other than the one held waits until the manager's PLAYLIST_LOADED
 * broadcast, and it takes the list from the static map that the hooks fill.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of one playlist through a MediaPlayer. The screens bind to it, hand it their
 * playlist and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports back with local
 * broadcasts. While a track plays it runs in the foreground with a notification that opens the
 * screen of the playlist.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    /**
     * The constant names are broadcast with name() and read back with valueOf by the screens.
     */
    public static enum PlaybackState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * The getters below hand these action strings to the screens, which build their command
     * intents from them.
     */
    private static final String ACTION_PLAY = "com.valronex.anggacandracovermusikmp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.valronex.anggacandracovermusikmp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.valronex.anggacandracovermusikmp3.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.valronex.anggacandracovermusikmp3.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.valronex.anggacandracovermusikmp3.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.valronex.anggacandracovermusikmp3.extra.TRACK_INDEX";
    /**
     * setState always sends 0 under this key.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.valronex.anggacandracovermusikmp3.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.valronex.anggacandracovermusikmp3.extra.PLAYLIST_ID";
    /**
     * This and the two extras below are read only for a PLAY whose playlist is not held. The
     * prefix builds the PLAYLIST_LOADED action to listen for, TITLE becomes the now-playing text
     * while waiting, and the PendingIntent starts the load.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.valronex.anggacandracovermusikmp3.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.valronex.anggacandracovermusikmp3.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.valronex.anggacandracovermusikmp3.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.valronex.anggacandracovermusikmp3.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.valronex.anggacandracovermusikmp3.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.valronex.anggacandracovermusikmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.valronex.anggacandracovermusikmp3.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.valronex.anggacandracovermusikmp3.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.valronex.anggacandracovermusikmp3.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.valronex.anggacandracovermusikmp3.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.valronex.anggacandracovermusikmp3.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.valronex.anggacandracovermusikmp3.extra.ERROR_MESSAGE";

    /**
     * The playlist managers broadcast "<prefix>broadcast.PLAYLIST_LOADED" with the id of the
     * loaded playlist under this extra.
     */
    private static final String MANAGER_EXTRA_PLAYLIST_ID =
            "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The cache the screens switch the cache service to; downloaded copies are looked up in it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Playlists the managers loaded or expanded, by id. The managers call the hooks on their
     * worker threads; a PLAY that waits for its playlist takes it from here.
     */
    private static final Map<String, Playlist> knownPlaylists = new HashMap<String, Playlist>();

    /**
     * Position in ms at which the next track starts. The screens reset it to 0 on every hand-over.
     */
    volatile int startPosition = 0;

    /**
     * Set when a track is paused, so a PLAY of that track goes on from where it stopped. The
     * screens turn it off when a track is picked from the list, stopped or rewound.
     */
    private volatile boolean resumeEnabled = false;

    // Read by the screens' CacheSyncTask off the main thread, so all are volatile.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState playbackState = PlaybackState.Stopped;
    private volatile String nowPlayingText = "";
    private volatile boolean streaming = false;
    /**
     * True only from onPrepared until releasePlayer. It gates position, duration, seek, pause and
     * resume calls, since MediaPlayer may throw IllegalStateException for them before preparation.
     */
    private volatile boolean prepared = false;

    /**
     * Only the current player; the listener callbacks compare against it so they can ignore events
     * from a replaced one.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;

    /**
     * A PLAY sent after a download for a playlist the service no longer holds waits here until
     * the playlist manager has loaded it again.
     */
    private String pendingPlaylistId;
    /**
     * -1 when nothing waits; an index of -1 that reaches play is invalid, so the next track in
     * play order is played.
     */
    private int pendingTrackIndex = -1;
    private PlaylistLoadedReceiver playlistLoadedReceiver;

    /**
     * Called by the playlist managers on their worker threads once a playlist has been read.
     */
    public static void onPlaylistLoaded(Playlist loaded)
    {
        // rememberPlaylist ignores null or id-less lists; a later list with the same id replaces
        // the earlier one.
        rememberPlaylist(loaded);
    }

    /**
     * Called by the playlist managers on their worker threads once a playlist has been expanded,
     * with the expanded playlist.
     */
    public static void onPlaylistExpanded(Playlist expanded)
    {
        rememberPlaylist(expanded);
    }

    private static void rememberPlaylist(Playlist list)
    {
        if ((list != null) && (list.id != null))
        {
            // Locked because the managers write from worker threads while the pending-play
            // receiver reads on the main thread.
            synchronized (knownPlaylists)
            {
                knownPlaylists.put(list.id, list);
            }
        }
    }

    private static Playlist getKnownPlaylist(String id)
    {
        synchronized (knownPlaylists)
        {
            return knownPlaylists.get(id);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // All broadcasts and the pending-play receiver use this in-process manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist from API 26; creating the channel again on each onCreate
        // keeps the existing one with this id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing except return.
        final String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action))
        {
            // -1 when the extra is absent, which play treats as invalid and answers by advancing.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final Playlist list = playlist;
            // For example, with playlist "a" held, a PLAY for "b" waits, while a PLAY with no id
            // or for "a" plays at once from the held list.
            if ((playlistId != null) && ((list == null) || !playlistId.equals(list.id)))
            {
                // Sent after a download: the playlist has to be loaded again first.
                waitForPlaylist(playlistId, index,
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getStringExtra(EXTRA_TITLE),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            }
            else
            {
                // A direct PLAY drops any earlier wait, so a later PLAYLIST_LOADED cannot override
                // this choice.
                cancelPendingPlay();
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            cancelPendingPlay();
            stopPlayback();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            final Playlist list = playlist;
            // The new current index is played only when movePrevious reports true; otherwise
            // nothing changes.
            if ((list != null) && list.movePrevious())
            {
                play(list.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            final Playlist list = playlist;
            // Passed as MANUAL, whereas onCompletion passes AUTOMATIC.
            if ((list != null) && list.moveNext(Playlist.AdvanceReason.MANUAL))
            {
                play(list.getCurrentIndex());
            }
        }

        // The system does not recreate the service to redo these commands after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The pending receiver is unregistered and the player released before the service leaves
        // the foreground.
        cancelPendingPlay();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The service keeps the object it is given, so the screen and the service share one list.
     */
    public void setPlaylist(Playlist list)
    {
        // Playback is neither stopped nor restarted; currentItem keeps the previous track until
        // the next play, and the new list receives playbackState only at the next setState.
        playlist = list;
    }

    public void setResumeEnabled(boolean enabled)
    {
        resumeEnabled = enabled;
    }

    public PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while the current track plays from the network rather than from an asset, a local
     * file or a cached copy.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public boolean hasCurrentTrack()
    {
        // Preparing and Paused both count as having a track.
        return (currentItem != null) && (playbackState != PlaybackState.Stopped);
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /**
     * @return The position in ms, or -1 while no track is prepared.
     */
    public int getCurrentPosition()
    {
        final MediaPlayer mp = player;
        // player is read once into a local, so the null check and the call use the same object
        // even if another thread replaces the field.
        return ((mp != null) && prepared) ? mp.getCurrentPosition() : -1;
    }

    /**
     * @return The duration in ms, or -1 while it is unknown.
     */
    public int getDuration()
    {
        final MediaPlayer mp = player;
        return ((mp != null) && prepared) ? mp.getDuration() : -1;
    }

    /**
     * Seeks the prepared track; before that, the position becomes the start position.
     */
    public void seekTo(int position)
    {
        final MediaPlayer mp = player;
        if ((mp != null) && prepared)
        {
            mp.seekTo(position);
        }
        else
        {
            // For example, seekTo(30000) during Preparing stores 30000, and onPrepared seeks there
            // before starting.
            startPosition = position;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        final Playlist list = playlist;
        if (list != null)
        {
            // The mode is stored on the playlist, so it travels with the list; without a list the
            // set is ignored and getRepeatMode reports OFF.
            list.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        final Playlist list = playlist;
        return (list != null) ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        final Playlist list = playlist;
        return (list != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index of the service's playlist. An invalid index plays the next track
     * in play order. The paused track goes on where it stopped while resume is enabled.
     */
    private void play(int index)
    {
        final Playlist list = playlist;
        // An empty or missing list only broadcasts an error; the state does not change.
        if ((list == null) || (list.size() == 0))
        {
            broadcastError("No playlist to play");
            return;
        }
        if (!list.isValidIndex(index))
        {
            // For example, a PLAY without TRACK_INDEX arrives with -1, moveNext picks a track in
            // play order, and its index is used; the result of moveNext is not checked here.
            list.moveNext(Playlist.AdvanceReason.MANUAL);
            index = list.getCurrentIndex();
        }
        final AudioItem item = list.getItem(index);
        if (item == null)
        {
            broadcastError("No track to play");
            return;
        }
        // Set before startItem, so the notification and the list rows see the new current index.
        list.setCurrentIndex(index);

        final MediaPlayer mp = player;
        // Resuming needs all of these: resume enabled, state Paused, a prepared player and an
        // areEqual item. Otherwise even the paused track restarts from startPosition.
        if (resumeEnabled && (playbackState == PlaybackState.Paused) && (mp != null) && prepared
                && AudioItem.areEqual(item, currentItem))
        {
            mp.start();
            setState(PlaybackState.Playing);
            return;
        }
        startItem(item, list.folder);
    }

    /**
     * Sets up a new player for the item: an asset within the playlist's folder, the cached copy
     * of a remote file when the cache has one, or else the file path or URL itself.
     */
    private void startItem(AudioItem item, String folder)
    {
        // The old player is released first, so its late callbacks fail the mp != player checks and
        // prepared stays false until the new player is ready.
        releasePlayer();
        // A new track never continues from another track's pause position.
        resumeEnabled = false;
        currentItem = item;
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.url;

        final MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnSeekCompleteListener(this);
        try
        {
            if (item.isAsset())
            {
                // For example, folder "pl1" and url "a.mp3" open the asset "pl1/a.mp3"; without a
                // folder the url is the asset path.
                final String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.url : item.url;
                // openFd works only for assets stored uncompressed; otherwise it throws an
                // IOException, which the catch turns into an error broadcast.
                final AssetFileDescriptor afd = getAssets().openFd(path);
                try
                {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // The player no longer needs the descriptor after setDataSource, so it is
                    // closed here whether or not that call succeeded.
                    afd.close();
                }
                streaming = false;
            }
            else
            {
                final String cachedPath = getCachedPath(item.url);
                // For example, a cached remote file plays from its local path with streaming
                // false; an uncached http url gives true; a plain local path gives false.
                streaming = (cachedPath == null) && item.isRemote();
                mp.setDataSource((cachedPath != null) ? cachedPath : item.url);
            }
            // Assigned before prepareAsync so that onPrepared's mp == player check passes.
            player = mp;
            mp.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            mp.release();
            player = null;
            setState(PlaybackState.Stopped);
            broadcastError("Unable to play " + nowPlayingText);
            return;
        }

        // Preparing puts the service in the foreground before the text and track-change broadcasts
        // go out.
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    /**
     * @return The path of the downloaded copy of url, or null when the cache has none.
     */
    static String getCachedPath(String url)
    {
        // Looks only at the map registered under CACHE_FILENAME and never reads the file; with no
        // registered map, the url is played directly.
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if ((cache != null) && cache.isCached(url))
        {
            final String path = cache.getPath(url);
            // The file must still exist, so a deleted download falls back to the url.
            if ((path != null) && (path.length() > 0) && new File(path).exists())
            {
                return path;
            }
        }
        return null;
    }

    private void pause()
    {
        final MediaPlayer mp = player;
        // A PAUSE is ignored unless a prepared player is actually Playing; for example, it does
        // nothing during Preparing.
        if ((mp != null) && prepared && (playbackState == PlaybackState.Playing))
        {
            mp.pause();
            // Lets the next PLAY of the same track continue from here.
            resumeEnabled = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stopPlayback()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; while screens are still bound it keeps running.
        stopSelf();
    }

    private void releasePlayer()
    {
        final MediaPlayer mp = player;
        // Cleared before release, so the listener checks treat the old player as stale from this
        // point on.
        player = null;
        prepared = false;
        if (mp != null)
        {
            mp.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp != player)
        {
            return;
        }
        prepared = true;
        // A value of 0 or less starts from the beginning; the seek completes asynchronously and
        // onSeekComplete then broadcasts the position.
        if (startPosition > 0)
        {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist moves on as its repeat and shuffle modes say (the same
     * track again under ONE_TRACK); playback stops when there is no next track.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
        {
            return;
        }
        final Playlist list = playlist;
        if ((list != null) && list.moveNext(Playlist.AdvanceReason.AUTOMATIC))
        {
            // The state is still Playing here, so play skips the resume branch and startItem
            // restarts even the same track under ONE_TRACK.
            play(list.getCurrentIndex());
        }
        else
        {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
        {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError("Unable to play " + nowPlayingText);
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        // This also covers the seek that onPrepared makes to startPosition.
        if ((mp == player) && prepared)
        {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
            sendLocalBroadcast(intent);
        }
    }

    /**
     * Sends the playlist manager's load intent and plays the track once the manager broadcasts
     * that the playlist with that id is loaded.
     */
    private void waitForPlaylist(String playlistId, int index, String managerPrefix, String title,
                                 PendingIntent loadIntent)
    {
        // Only one PLAY can wait at a time; a newer one replaces the earlier wait.
        cancelPendingPlay();
        if ((managerPrefix == null) || (loadIntent == null))
        {
            // Without a prefix or a load intent there is no way to learn when the list is loaded,
            // so the held playlist is left as it is.
            broadcastError("The playlist is not loaded");
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if ((title != null) && (title.length() > 0))
        {
            // Shown once the next notification is built; it is not broadcast here.
            nowPlayingText = title;
        }

        // No separator is added; for example prefix "P." listens for
        // "P.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        // Lets a broadcast carrying CATEGORY_DEFAULT match, as this service's own broadcasts do.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadedReceiver = new PlaylistLoadedReceiver();
        // Registered before the load intent is sent, so a fast PLAYLIST_LOADED is not missed.
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            cancelPendingPlay();
            broadcastError("The playlist is not loaded");
        }
    }

    private void cancelPendingPlay()
    {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (playlistLoadedReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    /**
     * Receives the manager's PLAYLIST_LOADED for a PLAY that waits for its playlist.
     */
    private class PlaylistLoadedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String id = intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID);
            // A broadcast without an id is taken as meant for the pending playlist; one with
            // another id is ignored and the wait goes on.
            if ((pendingPlaylistId == null) || ((id != null) && !id.equals(pendingPlaylistId)))
            {
                return;
            }
            // The list must already be in knownPlaylists through the hooks; if it is not there
            // yet, the receiver stays registered and keeps waiting.
            final Playlist loaded = getKnownPlaylist(pendingPlaylistId);
            if (loaded == null)
            {
                return;
            }
            // Copied before cancelPendingPlay resets pendingTrackIndex to -1.
            final int index = pendingTrackIndex;
            cancelPendingPlay();
            setPlaylist(loaded);
            // The track loaded after the wait always starts from the beginning.
            startPosition = 0;
            play(index);
        }
    }

    private void setState(PlaybackState state)
    {
        playbackState = state;
        final Playlist list = playlist;
        if (list != null)
        {
            // Copied into the playlist so the list adapter can draw the state icon of the current
            // row.
            list.playbackState = state;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        sendLocalBroadcast(intent);

        // In the foreground while a track prepares or plays; a paused track keeps its
        // notification.
        if ((state == PlaybackState.Preparing) || (state == PlaybackState.Playing))
        {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else
        {
            // Paused keeps the notification shown, while Stopped removes it.
            stopForeground(state != PlaybackState.Paused);
        }
    }

    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText);

        // The notification opens the screen the playlist belongs to.
        final Playlist list = playlist;
        if ((list != null) && (list.activityClassName != null))
        {
            Intent intent = new Intent();
            // The class name is resolved within this app's package.
            intent.setClassName(this, list.activityClassName);
            intent.putExtra("fromNotification", true);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // FLAG_IMMUTABLE exists only from API 23 (M), hence the check.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
            // refreshes its extras instead of adding another.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }

    private void broadcastNowPlayingText()
    {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendLocalBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent)
    {
        // Added to every outgoing broadcast, so receivers must list CATEGORY_DEFAULT in their
        // filters to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
