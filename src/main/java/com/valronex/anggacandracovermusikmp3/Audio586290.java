/*
 * Shows one playlist with play, pause, previous, next, shuffle and repeat controls, while playback
 * runs in an AudioService bound from onStart to onStop. The list is either built from resource
 * arrays or comes from Audio586290_PlaylistManager, whose load, expand and save replies
 * PlaylistManagerReceiver applies and then pushes into the service. A bound AudioCacheService and
 * CacheSyncTask keep the rows' download and play states matched to the files on disk and to the
 * player. Service broadcasts and a once-a-second poll drive the seek bar, times and title. Context
 * menu entries set sounds, share, download or show track details.
 */
package com.valronex.anggacandracovermusikmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This activity plays audio.
 */
public class Audio586290 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.OnTrackMenuListener
{
    private static boolean dialogBroadcastEnabled = true;

    /**
     * Static, so one navigator is shared by every instance of this activity. isParentReachable
     * asks it with the key material.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * This is the last status text shown as the track title.
     */
    private String statusText;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. It is null until the first
     * bind completes, which is why the methods below test it before use.
     */
    AudioService audioService;

    /**
     * This is the receiver for audio events.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Mirrors the connection state of cacheConnection; its two callbacks are the only writers.
     */
    private boolean cacheBound;

    /**
     * Bound cache service, set in cacheConnection. While it is null, the download, queue and
     * delete actions fall back to starting the service with an intent, and syncCache does nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * This receives set ringtone events.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * This handles playlist events.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * This syncs the list again when the cache service has read a cache file.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * This is the broadcaster for audio events.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Most recent task started by syncCache. Each call replaces this reference with a new task,
     * and onStop cancels whichever task it holds at that moment.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track details dialog, inflated in onCreateDialog. onPrepareDialog fills
     * its rows, and onSaveInstanceState reads the scroll position from its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details text. It is saved across recreation and reapplied by a
     * posted scrollTo in onPrepareDialog, and it is set to 0 whenever fresh details are shown.
     */
    int trackInfoScrollY;
    /**
     * This string and the five after it are what the details dialog displays. They are filled by
     * fillTrackInfo or by the local metadata listener and kept in the saved state. A null or empty
     * value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. While it is non-null a load is pending. It is saved as
     * GettingTrackInfo, so a recreated activity knows that a dialog is being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata loader. The progress dialog's cancel listener and onDestroy cancel it and
     * clear this reference.
     */
    BackgroundLoader trackInfoTask;

    /**
     * This is where we save the URL of the last stream whose metadata could not
     * be downloaded and parsed.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays describe a playlist that Audio586290_PlaylistManager has to
     * expand. It selects loading from and saving to the JSON file, and makes onRestart check the
     * saved status again.
     */
    private boolean playlistExpandable;

    private boolean autoPlayFirst;

    private boolean configChanging;

    protected RecyclerView trackList;

    protected LinearLayoutManager trackLayoutManager;

    /**
     * Refresh entry of the options menu. It is null before the menu exists or when refreshNeeded
     * is false. Refresh progress is shown by swapping its action view.
     */
    private MenuItem refreshItem;

    private boolean refreshPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set when the playlist is
     * expandable and carried across recreation.
     */
    private boolean refreshNeeded;

    /**
     * True while the details dialog is on screen; its OK button and cancel listener reset it.
     * onCreate reads it to pick a zero age limit when loading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. It is replaced by the manager's loaded or expanded list, and by
     * the service's copy when that copy is the same playlist, so the two can be one object.
     */
    private Playlist playlist;

    private AudioCacheApi cacheApi;

    /**
     * This view and the two time labels after it are looked up lazily and cached. onStop drops
     * seekBar and titleView so that they are found again after a restart.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    TextView titleView;

    /**
     * This is the control that starts playback.
     */
    private ImageButton playButton;

    /**
     * This is the control that pauses playback.
     */
    private ImageButton pauseButton;

    /**
     * -1 means the resource id of the app name is not known yet. onCreate resolves it, and the
     * share actions use it for their fallback text.
     */
    int appNameResId = -1;

    /**
     * This is the request code for the permission that might be requested to
     * set an audio file as a ringtone, alarm, or notification sound.
     */
    private int pendingPermissionCode = -1;

    /**
     * This is the audio track index of the item that is the subject of the
     * pending permission, if there is one.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text already shown instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Color for controls and for active mode icons. applyColorTint replaces the initial value.
     */
    private int activeTint = -536870913;

    /**
     * Color for the shuffle and repeat icons in their off state. applyColorTint derives it from
     * activeTint.
     */
    private int inactiveTint = -536870913;

    /**
     * Turns true when playerConnection connects. serviceBinding is set as soon as a bind is
     * requested and keeps onStart from binding again; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * This flag and the next three gate the ringtone, notification, alarm and share entries of the
     * track context menu, and the handlers that act on those entries.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Keeps the share item in the options menu and shows it as an action; when false the item is
     * removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the blink runnable applies next; it flips after each run.
     */
    private boolean blinkVisible = false;

    /**
     * Handler for posting runnables to the main thread.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * This is the track index to automatically start playing upon startup, if there is one.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the bound AudioService. On connect it refreshes the controls, reconciles the two
     * playlists and performs a pending auto-play. Auto-play here needs playlist to be set; when
     * the playlist arrives after the service, refreshTrackList handles auto-play instead.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the service from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service already holds.
            updatePlayerUi();

            // If the track is paused, blink the current time.
            if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                blinkWhilePaused();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is kept, and adopted below only if it is the same
                // playlist. A missing or empty one is replaced by the local playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // The service already has this playlist, so use its copy.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Sharing the service's object means that selection and playback-state
                        // changes made by the service show up directly in the list.
                        playlist = servicePlaylist;
                        // Start position 0 and resume off are set before any play request below;
                        // the same reset is done wherever a playlist is handed over.
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        AudioListAdapter adapter =
                                (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Give the service the local playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // AutoPlayTrack from the launch intent takes precedence over autoPlayFirst. Both
                // are consumed, so the track starts once.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the bound cache service and brings the rows' cache states up to date as soon as it
     * connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the service from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switchCache runs before loadAndMerge, so the entries of the activity's own cache
            // file are merged into the cache that switchCache selects.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio586290_cache.dat");
            // Does nothing if the playlist has not arrived yet; refreshTrackList calls syncCache
            // again once it does.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache API is dropped together with the cache service.
            cacheApi = null;
        }
    };

    /**
     * This takes care of blinking behavior.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        // Drives the pause indicator. blinkVisible starts false, so the first run hides the
        // current time and the second shows it. This goes on until stopBlink resets the controller
        // and makes the time visible.
        @Override
        public final void run()
        {
            // Make the current time blink between visible and invisible.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // Toggle the visibility flag.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time
     * label. It stops rescheduling itself once isPlaying turns false, and updatePlayerUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is treated as no position. The -1 still reaches
                    // setProgress, where the ProgressBar clamps it to its minimum, and the label
                    // falls back to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Update again while still playing
                    if (audioService.isPlaying())
                    {
                        // Posting through the seek bar runs the next update on the main thread,
                        // where views may be touched.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Build the "listening to" text for a track, including any artist, album
     * and year metadata.
     */
    private String describeNowPlaying(final AudioItem track)
    {
        String fileDescription = "";
        // A null track, or one with neither title nor URL, leaves the description empty. That
        // empty description is still passed to the listening_to resource.
        if (track != null)
        {
            String title = track.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Metadata goes in parentheses, joined by comma and space, and missing parts are
                // skipped. Title Song with artist Band and year 2001 but no album gives Song
                // (Band, 2001). With only the album Live it gives Song (Live).
                if (hasArtist || hasAlbum || hasYear)
                {
                    String metadata = title + " (";

                    // Inside will be artist, album, and year, separated by
                    // comma.
                    if (hasArtist)
                    {
                        metadata += artist;
                        if (hasAlbum)
                        {
                            metadata += ", " + album;
                        }
                        if (hasYear)
                        {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        metadata += album;
                        if (hasYear)
                        {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        metadata += year;
                    }

                    title = metadata + ")";
                }

                // Append the URL of remote items.
                if (track.isRemote())
                {
                    // A remote item gets a space and its URL after the title; a local item keeps
                    // the title alone.
                    fileDescription = ((title.length() > 0) ? title + " " : title) + track.url;
                }
                else
                {
                    fileDescription = title;
                }
            }
            else
            {
                // Without a title, the URL alone describes the track.
                String url = track.url;
                if ((url != null) && (url.length() > 0))
                {
                    fileDescription = track.url;
                }
            }
        }

        return getString(R.string.listening_to, fileDescription);
    }

    /**
     * Set a sound once the external storage permission is available,
     * requesting it first if needed.
     *
     * @param requestCode 1 for ringtone, 2 for notification, 3 for alarm.
     * @param index       Playlist index of the track.
     */
    private void setSoundWithPermission(final int requestCode, final int index)
    {
        // Remembered first, so that the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can finish the request for the same track. The request code also serves
        // as the permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to
        // a sound type.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The system reports that a rationale should be shown after an earlier refusal. The
            // dialog's OK button then issues the request with the remembered code; Cancel, any
            // other button, or cancelling the dialog forgets it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why this permission is needed.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio586290.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        return;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Permission has not been granted yet. Request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission is already available, start setting the sound
        switch (requestCode)
        {
            // Same 1, 2 and 3 mapping to ringtone, notification and alarm that
            // onRequestPermissionsResult uses.
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here because this path finishes synchronously; the dialog and permission paths
        // clear the values in their own callbacks.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMs as the
     * age limit. onCreate and onRestart pass one day, or 0 while a dialog is being
     * restored. PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        Intent intent = new Intent(
                "com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.action.LOAD",
                null,
                this,
                Audio586290_PlaylistManager.class);
        intent.putExtra(
                "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.FILENAME",
                "Audio586290_playlist.json");
        intent.putExtra(
                "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMs);
        // The reply arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The
        // not-loaded case makes PlaylistManagerReceiver expand the playlist from resources
        // instead.
        startService(intent);
    }

    /**
     * Fill the track info fields from the item and any Shoutcast statistics.
     */
    private void fillTrackInfo(final AudioItem item, final ShoutcastStats stats)
    {
        String details;
        // Stats count as present only when they are non-null and not the object returned by
        // ShoutcastStats.empty(), compared by reference.
        if ((stats != null) && (stats != ShoutcastStats.empty()))
        {
            final String newline = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song. For the item Radio One and the song Tune, that is Radio One, two line
            // separators, then Tune.
            trackInfoTitle = (stats.getSongTitle().length() > 0)
                    ? item.title + newline + newline + stats.getSongTitle()
                    : item.title;
            // Five lines joined by the platform line separator: online or offline, depending on
            // whether streamStatus is non-zero; current and unique listeners; peak listeners;
            // maximum listeners; bitrate.
            details = new StringBuilder()
                    .append(getString((stats.streamStatus != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        // This path has no file tags, so artist, album and year are cleared and their rows stay
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replace the "getting track info" dialog with the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
    {
        // Reset variables used by the task
        trackInfoTask = null;
        // Clearing the item before the dialog swap keeps onSaveInstanceState from recording a load
        // that has already finished.
        trackInfoItem = null;

        if (mainHandler != null)
        {
            // Posting to mainHandler, which was created on the main thread with the activity, runs
            // the dialog work there whichever thread called this method.
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog rather than dismissDialog, so the progress dialog is built
                    // afresh, with its cancel listener, the next time it is shown.
                    removeDialog(GETTING_TRACK_DETAILS_DIALOG_ID);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_DETAILS_DIALOG_ID);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Show the state of shuffle.
     *
     * @param mode Current shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null)
        {
            int color;
            // SEQUENTIAL resets the icon and uses the inactive color. SHUFFLE keeps the current
            // icon and uses the active color. Any other mode gets the inactive look and returns
            // early.
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;
                case SHUFFLE:
                    color = activeTint;
                    break;
                default:
                    shuffleIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the current shuffle mode in the playlists and preferences.
     *
     * @param mode       The shuffle mode the user has asked for.
     * @param successMsg Message to show as a toast, if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String successMsg)
    {
        if (playlist != null)
        {
            // The local list is shuffled first; the service's list below is compared against the
            // result.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when there is no local list or
            // hasSameOrder reports a difference, so one list is not shuffled twice.
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Remember what is selected
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name. getShuffleMode reads it back with valueOf, so a renamed
                // constant would make valueOf throw on the stored value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((successMsg != null) && (successMsg.length() > 0))
        {
            showToast(successMsg);
        }
    }

    /**
     * Show the current repeat mode.
     *
     * @param mode Current repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null)
        {
            int color;
            // OFF uses the plain icon in the inactive color, ONE_TRACK the single-track icon in
            // the active color, and ALL_TRACKS the plain icon in the active color.
            switch (mode)
            {
                case OFF:
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, then updates the icon. The mode is
     * persisted under REPEAT_MODE for getRepeatMode, and successMsg is shown only if it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String successMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Remember what is selected
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((successMsg != null) && (successMsg.length() > 0))
        {
            showToast(successMsg);
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument.
     * onCancelListener handles a cancelled dialog.
     */
    private void showPermissionDialog(
            final String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this activity's
     * playlist; otherwise it does the reverse. A service playing a different list therefore leaves
     * the play button showing here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingHere = (playing && isPlayingThisPlaylist());

        // Show either the play or the pause button.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingHere)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingHere)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or a non-empty file name; otherwise checks that the path
     * getCachePath builds for the name exists. CacheSyncTask calls this from its worker thread.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean isNewUrl(String url)
    {
        // A null value is never new. Any other value is new unless it equals lastBadUrl.
        return (url != null) && !url.equals(lastBadUrl);
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Explains the need, then opens the system screen where this package can be allowed to modify
     * system settings. Request code 50 ties the return to onActivityResult, which resumes with the
     * remembered code and index.
     */
    private void showWriteSettingsDialog(final int permissionRequestCode, final int index)
    {
        pendingPermissionCode = permissionRequestCode;
        pendingTrackIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valronex.anggacandracovermusikmp3"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Bring the service's playlist in line with a newly loaded playlist,
     * keeping the selection of the item that is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new list.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.assignNextId();
                // Callers set playlist to newPlaylist first, so this compares the service's list
                // with the new one. When they differ but are the same playlist, the selection is
                // carried over. When they are different playlists the method returns, and the
                // service keeps its own list and state.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service list's current index is used only if the item there is the one
                    // the service is playing. Otherwise the playing item is searched for in the
                    // new list, first as an item, then by URL.
                    int newPlaylistIndex = servicePlaylist.getCurrentIndex();
                    if ((newPlaylistIndex == -1)
                            || !AudioItem.areEqual(servicePlaylist.getItem(newPlaylistIndex),
                            audioService.getCurrentItem()))
                    {
                        final AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null)
                        {
                            newPlaylistIndex = newPlaylist.indexOf(selectedItem);
                            if (newPlaylistIndex == -1)
                            {
                                // Try the item's URI as a last resort
                                newPlaylistIndex = newPlaylist.indexOfUrl(selectedItem.url);
                            }
                        }
                        else
                        {
                            newPlaylistIndex = -1;
                        }
                    }

                    // If we found a playlist index, select it.
                    if (newPlaylist.isValidIndex(newPlaylistIndex))
                    {
                        // An index that is not valid in the new list, such as -1, leaves the new
                        // list's selection unchanged. After this, the service's playback state is
                        // copied onto the new list whenever the service had a list.
                        newPlaylist.setCurrentIndex(newPlaylistIndex);
                    }
                }

                // Copy the playback state from the service's playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Without a service list, the new one is simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The single Toast is created on first use and then
     * reused.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls. -1 takes the text color of the toolbar theme; if that theme
     * attribute does not resolve, activeTint keeps its previous value.
     */
    private void applyColorTint(int primaryColor)
    {
        // If no color was given, take the default from the toolbar theme.
        if (primaryColor == -1)
        {
            int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainThemeAttributes(this, themeResId));
                activeTint = primaryColor;
            }
        }
        else
        {
            activeTint = primaryColor;
        }

        // inactiveTint defaults to activeTint and is replaced by the secondary color that the
        // theme derives from it when the theme resolves.
        inactiveTint = activeTint;
        int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveTint = ThemeUtils.getSecondaryColor(
                    ThemeUtils.obtainThemeAttributes(this, themeResId), activeTint);
        }

        // Play, pause, previous, next, the title and both times use activeTint. Shuffle and repeat
        // start in inactiveTint until their update methods apply the mode color.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(activeTint);
        }
        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null)
        {
            currentTextView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null)
        {
            totalTextView.setTextColor(activeTint);
        }
    }

    /**
     * Dispatch the sound-setting intent to the SetRingtoneService.
     *
     * @param index Playlist index of the track.
     * @param type  Ringtone type, i.e. notification or ringtone.
     */
    private void setAsSound(final int index, final int type)
    {
        // Checked in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and for ringtones a phone radio. Each failure shows a long toast naming the
        // problem.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem selected = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (selected != null)
                {
                    if (selected.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // When TelephonyManager reports no phone type, a ringtone is refused;
                    // notification and alarm sounds still go through.
                    if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work. It receives the item, the playlist folder
                    // and the RingtoneManager type, and reports back by local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valronex.anggacandracovermusikmp3.SetRingtoneService.AUDIO_ITEM", selected);
                    intent.putExtra("com.valronex.anggacandracovermusikmp3.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.valronex.anggacandracovermusikmp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(final String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * The index is selected locally even when nothing can be played. Playback starts only if the
     * adapter has an item at that index and the service is bound.
     */
    private void playTrackAt(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        if ((((adapter != null) ? adapter.getItem(index) : null) != null)
                && (audioService != null))
        {
            // The whole local playlist is handed over, so the service plays this activity's list
            // in its current order.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            // The play intent names the service's own class and carries the track index;
            // startService keeps the service running independently of the binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so that setTrackTitle looks the view up again.
            titleView = null;

            // If the service is not bound yet, the same intent is used to bind; updatePlayerUi
            // then runs from onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(final String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Get the key for the action that indicates an audio-related event.
     */
    private static String eventKey()
    {
        // Gives audio_event: the lower-cased Audio followed by _event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the string that corresponds with the ringtone type.
     */
    private String getSoundTypeName(final int type)
    {
        // Maps the three RingtoneManager types to display names for toasts. Any other type throws
        // IllegalArgumentException; setAsSound is called only with these three.
        int messageId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps the last
     * title and updatePlayerUi can tell whether the placeholder is showing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Ask the playlist manager to expand the playlist from the resources.
     */
    private void expandPlaylist()
    {
        // The reply is PLAYLIST_EXPANDED, or ERROR with an ERROR_EXPANDING status.
        Intent intent = new Intent(
                "com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio586290_PlaylistManager.class);

        // Pass the expected playlist state, which has the current
        // repeat and shuffle modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.uri = "Audio586290/playlist_1022859_622418_586290";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The expected state travels through a static field of Audio586290_PlaylistManager rather
        // than through the intent, so it has to be set before startService.
        Audio586290_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource arrays are passed by id. They are the same arrays onCreate reads
        // directly when no expansion is needed.
        intent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio586290_track_files);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio586290_track_titles);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio586290_track_descriptions);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio586290_track_types);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.FILENAME",
                "Audio586290_playlist.json");
        // Asks the manager to write the expanded list to the JSON file that loadPlaylist reads
        // later.
        intent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh spinner keeps running until PlaylistManagerReceiver receives
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Runs CacheSyncTask once both the playlist and the cache service are there.
     */
    private void syncCache()
    {
        // Each call starts a new task. The task holds a reference to this activity and reads its
        // playlist and services from its worker thread.
        if ((playlist != null) && (audioCacheService != null))
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void refreshTrackList()
    {
        // The cache sync starts before the adapter update; if it finds changes when it finishes,
        // it redraws the list again.
        syncCache();
        if (trackList == null)
        {
            return;
        }

        // If there is already an adapter, just update its list.
        // Otherwise, create the adapter.
        if (trackList.getAdapter() == null)
        {
            // The activity is passed three times, as context, track click listener and context
            // menu listener.
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio586290));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the first fully visible row that saveListPosition stored, or 0 if nothing
            // was stored.
            final int currentListIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null)
            {
                trackLayoutManager.scrollToPosition(currentListIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrackIndex >= 0)
            {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts a track only when the service is stopped, or paused on a
                // different list. With autoPlayTrackIndex 2 and the service paused on this same
                // list, nothing starts, and the index is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a pending auto-play, nothing more is done.
                if (!autoPlayFirst)
                {
                    return;
                }
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shuffle and repeat preferences live in this named file. The list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.valronex.anggacandracovermusikmp3.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * valueOf never returns null and the stored default is OFF, so the playlist and service
     * fallbacks are reached only when getAppPreferences returns null. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result;

        // First take a look at the preferred mode, if any
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            result = null;
        }

        // If there is none, fall back to the current playlist's value, or
        // the audio service's
        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result;

        // First take a look at the preferred mode, if any
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            result = null;
        }

        // If there is none, fall back to the current playlist's value, or
        // the audio service's
        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Called from onPause and before a refresh; nothing is written while the layout manager is
     * null. The playback state name and the current index go into the same file under playerState
     * and currentTrack.
     */
    private void saveListPosition()
    {
        if (trackLayoutManager != null)
        {
            // With no row fully visible, e.g. with an empty list, 0 is stored instead.
            int firstVisible = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the service is playing the playlist of this activity.
     */
    private boolean isPlayingThisPlaylist()
    {
        // False without a service or a playlist; otherwise the local list decides whether the
        // service's list is the same playlist. A service playing a different list counts as not
        // playing here.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From Android 6.0, API 23, writing system settings needs a grant from the user, checked with
     * Settings.System.canWrite; on older versions true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     * The result hides the ringtone context entry and blocks ringtones in setAsSound.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation()
    {
        // refreshPending means "start once the menu item exists", not "spinning". It is set only
        // while refreshItem is null, and onCreateOptionsMenu calls back here once it finds the
        // item. The flag is saved across recreation as StartProgressWhenActionReady.
        boolean pending;
        if (refreshItem != null)
        {
            // The refresh item's action view becomes the progress layout; stopRefreshAnimation
            // clears it to bring the icon back.
            MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            pending = false;
        }
        else
        {
            // Start it once the menu item exists.
            pending = true;
        }
        refreshPending = pending;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Cleared even without a menu item, so a start that was still waiting for the item is
        // dropped too.
        refreshPending = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * does not hold this playlist, the controls are reset to the placeholder and the list is
     * redrawn.
     */
    private void updatePlayerUi()
    {
        // Looked up on each call, because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title when no title view is
                    // cached, no title was recorded, or the no_track placeholder is showing.
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    // A duration of -1 shows as 0:00.
                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Keep the position updated while playing
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progress updater, which keeps rescheduling
                        // itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only changes made by the user seek, and only
                // while this playlist plays; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(formatTime(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Nothing of this playlist is playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // stopBlink stops any blinking and leaves the time visible.
            stopBlink();

            // trackList is not null-checked here; onCreate sets it from the layout before this can
            // run.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static field, set before startService,
     * and asks it to write the JSON file. The reply is PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.action.SAVE",
                null,
                this,
                Audio586290_PlaylistManager.class);
        intent.putExtra(
                "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.FILENAME",
                "Audio586290_playlist.json");
        Audio586290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void blinkWhilePaused()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    /**
     * Stop the current time from blinking and leave it visible.
     */
    private void stopBlink()
    {
        // Does nothing before the current time view has been looked up.
        if ((blinkController != null) && (currentTimeView != null))
        {
            blinkController.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icons follow the stored preferences, which getShuffleMode and getRepeatMode read first.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * IDs of the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog: the
     * details dialog and the progress dialog shown while details load.
     */
    private static final int TRACK_DETAILS_DIALOG_ID = 2;

    private static final int GETTING_TRACK_DETAILS_DIALOG_ID = 3;

    @Override
    public final void onTrackClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
        {
            return;
        }
        playTrackAt(index);
        eventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Entries are keyed by group id, 6 for details, 1 for ringtone, 2 for notification, 3 for
        // alarm and 4 for share, and carry the track index as item id; onContextItemSelected
        // decodes both. An invalid index adds nothing.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem clicked = playlist.getItem(index);
            if (clicked != null)
            {
                menu.setHeaderTitle(clicked.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setAsSound.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio586290_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // Code 50 comes from showWriteSettingsDialog. If the grant now holds and a request is
            // remembered, the storage permission step runs next; otherwise the request is
            // forgotten.
            if (canWriteSettings())
            {
                if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the local list to the service and plays its current index, or
                    // index 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // With the service on this list, previous and next go through the service.
                // Otherwise only the local selection moves and the list is redrawn.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Just move the selection back.
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Just move the selection forward.
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggle the shuffle mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and SHUFFLE or any other value
                    // becomes SEQUENTIAL.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycle through the repeat modes.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the item is passed on unhandled.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Details: the item is remembered and the progress dialog shown. onPrepareDialog then
        // starts the loader for it, and the result replaces the progress dialog with the details
        // dialog.
        if (groupId == 6)
        {
            // Show the track info
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(GETTING_TRACK_DETAILS_DIALOG_ID);
                }
            }
            return true;
        }

        // Groups 1 to 3 go straight to setSoundWithPermission when system settings may be written,
        // and through the write-settings screen first otherwise. Each of them returns true even
        // when its enabling flag is off.
        switch (groupId)
        {
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, itemId);
                    }
                    else
                    {
                        showWriteSettingsDialog(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, itemId);
                    }
                    else
                    {
                        showWriteSettingsDialog(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, itemId);
                    }
                    else
                    {
                        showWriteSettingsDialog(3, itemId);
                    }
                }
                return true;
            // Share builds its text with describeNowPlaying, falling back to listening_to with the
            // app name, and sends it with ACTION_SEND as plain text.
            case 4:
                if (shareEnabled)
                {
                    Intent sharingIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            String text = describeNowPlaying(selectedItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        AppLabels.getAppName(this, appNameResId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null)
                    {
                        startActivity(sharingIntent);
                    }
                }
                return true;
            // Download then play: the play request is wrapped in a PendingIntent that the cache
            // service fires after the download, and a second PendingIntent lets it reload the
            // playlist. Fresh ids from IdGenerator give each PendingIntent its own request code,
            // so an earlier one with stale extras is not reused.
            case 11:
            {
                // Download the item and play it afterwards.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null)
                            && selected.isDownloadable()
                            && !selected.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.nextId();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = selected.title;

                        Intent intent = new Intent(
                                "com.valronex.anggacandracovermusikmp3.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio586290_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty())
                        {
                            intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TITLE", trackTitle);
                        }

                        // Make sure the playlist gets reloaded if it was unloaded.
                        final Intent loadIntent =
                                Audio586290_PlaylistManager.createLoadIntent(this, "Audio586290_playlist.json");
                        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        final PendingIntent afterDownloadIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);
                        // With the cache service bound, the download is requested directly.
                        // Otherwise the service is started with the download action, and the
                        // autoplay flag and intent go along as extras.
                        if (afterDownloadIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selected.url, false, true,
                                        afterDownloadIntent);
                            }
                            else
                            {
                                // Start the cache service with the download request.
                                Intent downloadIntent = new Intent(
                                        "com.valronex.anggacandracovermusikmp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI",
                                        selected.url);
                                downloadIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY_INTENT",
                                        afterDownloadIntent);
                                startService(downloadIntent);
                            }
                            eventKey();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Download only: the item is queued with the bound service, or the service is started
            // through an intent with AUTOPLAY false. Live streams and items that are not
            // downloadable are skipped.
            case 12:
            {
                // Download the item without playing it.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null)
                            && selected.isDownloadable()
                            && !selected.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(selected.url);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.valronex.anggacandracovermusikmp3.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI",
                                selected.url);
                        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Cancel needs the bound cache service; without it nothing is done.
            case 13:
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        audioCacheService.cancelDownload(selected.url);
                        return true;
                    }
                }
                return true;
            // Both groups play the track, the same as tapping it.
            case 14:
            case 15:
                playTrackAt(itemId);
                eventKey();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and the track is its
            // current one.
            case 16:
                // Pause the item if it is the current one.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                // Stop the item if it is the current one.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                return true;
            // Rewind: the current track is sought to 0 and its saved progress reset. For any other
            // track only the saved progress is reset, which needs the cache service. The list is
            // redrawn when either path ran.
            case 18:
                // Rewind the item to its start.
                if ((audioService != null) && (playlist != null))
                {
                    boolean refreshAll = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        refreshAll = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        refreshAll = true;
                    }

                    if (refreshAll)
                    {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                // Delete the cached file of the item.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(selected.url);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.valronex.anggacandracovermusikmp3.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI",
                                selected.url);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and the list, restores saved state, then obtains the playlist: built
     * from resources, loaded from the JSON file, or delivered later by a manager run that is
     * already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586290_activity_title);

        // Inflate the music controls view if possible
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // With NO_ID as the inflated id, the inflated root keeps the id its own layout gives
            // it.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Assign the click handlers
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // trackList is used without a null check, so the audio_main layout has to contain
        // R.id.recycler.
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppLabels.getAppNameResId(this);
        }

        boolean showingInfo;
        if (savedInstanceState != null)
        {
            // ShowingTrackInfo and a pending GettingTrackInfo item both mean that a dialog is
            // being restored; showingInfo combines them for the age limit below.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;

            // The key is used exactly as onSaveInstanceState writes it.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restored before the menu exists, so onCreateOptionsMenu can start a refresh spinner
            // that was waiting for its item.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack names a track to start once both the playlist and the service are
            // ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, the playlist source is decided here. Otherwise the manager's
        // pending broadcast brings the playlist.
        if (!Audio586290_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio586290_track_types,
                    R.array.Audio586290_track_files);
            if (playlistExpandable)
            {
                // Expandable lists come from the saved JSON file: up to a day old normally, with
                // an age limit of 0 while a dialog is being restored.
                refreshNeeded = true;

                // Accept a day-old playlist unless we are restoring a shown dialog.
                loadPlaylist((!showingTrackInfo && !showingInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Build the playlist from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.uri = "Audio586290/playlist_1022859_622418_586290";
                Playlist.PlaylistBuilder loaded = builder.loadFromResources(this,
                        R.array.Audio586290_track_files,
                        R.array.Audio586290_track_titles,
                        R.array.Audio586290_track_descriptions,
                        R.array.Audio586290_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                // A non-expandable list is complete from resources, so it is shown at once without
                // waiting for a broadcast.
                playlist = loaded.build();

                refreshTrackList();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed here; after recreation the saved
            // value is kept.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio586290_track_types,
                        R.array.Audio586290_track_files);
            }

            // If the worker is busy, show the refresh in progress
            if (Audio586290_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display defaultDisplay =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // Theme default tint until onToolbarSwatchReady supplies a color.
        applyColorTint(-1);
    }

    /**
     * Builds the two managed dialogs; their contents are filled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog result;
        switch (id)
        {
            case TRACK_DETAILS_DIALOG_ID:
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach into this
                // view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_DETAILS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog so that it is rebuilt next
                // time. If no task is running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Stop any running task
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_DETAILS_DIALOG_ID);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when refreshNeeded is set. If a refresh started before the
        // menu was built, refreshPending is set and the spinner starts here.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The loader is cancelled before the activity goes away; its cancel callbacks do nothing
        // further.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is expanded again, so
                // refreshTrackList can scroll back to it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Repeat entries need a playlist; without one they are passed to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.share:
            {
                // Build description text, based on the current track.
                String text = "";
                // Share prefers the service's now-playing text, with the URL of a remote item
                // appended. Without a current track in the service it describes the local current
                // item, and with neither it falls back to the app name.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    // Add the URL of remote items
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + audioItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                String shareText = (text.length() == 0)
                        ? getString(R.string.listening_to, AppLabels.getAppName(this, appNameResId))
                        : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }
            // Shuffle entries apply the mode but leave result false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        if (!result)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position each time the activity leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Details dialog: fields come from the stored strings, and the title falls back to
        // track_has_no_title.
        if (id == TRACK_DETAILS_DIALOG_ID)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading;
                View line;
                TextView textView;

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section, namely artist, album, year, stream statistics and description,
                // shows its heading, divider and text only for a non-empty value and hides all
                // three otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after layout has given the text its
                            // height; ScrollView clamps scrollTo to the content size.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_DETAILS_DIALOG_ID)
        {
            // Start a task that loads the track info for the selected item.
            final AudioItem item = trackInfoItem;
            // Picks a loader by item type: stream statistics for live streams, tags from an asset
            // file descriptor for assets, and tags read from the URI for anything else.
            if (item != null)
            {
                // Live streams are queried only when isNewUrl accepts the URI; otherwise empty
                // stats go straight to the details dialog.
                if (item.type.isLiveStream())
                {
                    if (isNewUrl(item.url))
                    {
                        trackInfoItem = item;
                        BackgroundLoader.Listener listener = new BackgroundLoader.Listener()
                        {
                            @Override
                            public void onLoadComplete(BackgroundLoader loader, Object state, Object result)
                            {
                                ShoutcastStats stats = (ShoutcastStats) result;
                                // A stream whose stats page failed is not asked again: isNewUrl
                                // refuses it from now on.
                                if (stats == null)
                                {
                                    lastBadUrl = item.url;
                                }
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onLoadCanceled(BackgroundLoader loader, Object state)
                            {
                                // Whoever cancels (the progress dialog, onDestroy) has already
                                // cleared the task and its item.
                            }
                        };
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    // A URL that isNewUrl refuses skips the network, and the details show with
                    // empty stats.
                    showTrackInfo(item, ShoutcastStats.empty());
                    return;
                }

                trackInfoItem = item;
                BackgroundLoader.Listener listener = new BackgroundLoader.Listener()
                {
                    @Override
                    public void onLoadComplete(BackgroundLoader loader, Object state, Object result)
                    {
                        // The file's artist, album and year are shown when it has them; title and
                        // description come from the playlist entry.
                        AudioItem info = (result instanceof AudioItem) ? (AudioItem) result : item;
                        // Clears the task and the item before the dialog swap, as showTrackInfo
                        // does.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(GETTING_TRACK_DETAILS_DIALOG_ID);
                        trackInfoTitle = item.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_DETAILS_DIALOG_ID);
                    }

                    @Override
                    public void onLoadCanceled(BackgroundLoader loader, Object state)
                    {
                        // Whoever cancels (the progress dialog, onDestroy) has already cleared
                        // the task and its item.
                    }
                };
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        String uri = item.url;
                        String folder = playlist.folder;
                        // The asset path is the playlist folder plus the file name: folder music
                        // and file a.mp3 give music/a.mp3. With no folder, or an empty one, the
                        // name is used alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        // openFd throws for a missing asset and for one stored compressed in the
                        // package.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // On failure the details are still shown, built from the playlist entry
                        // alone.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Show what is known from the playlist.
                                    removeDialog(GETTING_TRACK_DETAILS_DIALOG_ID);
                                    fillTrackInfo(item, ShoutcastStats.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_DETAILS_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                UriMetadataTask task = new UriMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // No item to load: the progress dialog is removed on the next turn of the main thread.
            if (mainHandler != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(GETTING_TRACK_DETAILS_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Indicate the current shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored modes each time the menu is prepared;
        // the repeat submenu defaults to the off entry.
        if (shuffleMenuItem != null)
        {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem menuItem = shuffleMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Indicate the current repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Codes 1 to 3 come from setSoundWithPermission and map to ringtone, notification and
            // alarm. A denial or an empty result only forgets the pending request.
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Forgotten in every case, including codes handled by the superclass.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reconsidered here. EXPANDED triggers a fresh expansion and
        // SAVED a load of a file up to a day old; any other status leaves the current list.
        if (playlistExpandable)
        {
            AdManager.resetAdState();
            PlaylistStatus status = Audio586290_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only while details are loading; onCreate takes its presence
        // as a sign that a dialog is being restored.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise
        // nothing is stored under that key and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on each start, so a preference changed elsewhere applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once until onStop clears the flags; the bind intent carries the START
        // action and player type 0.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.valronex.anggacandracovermusikmp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered with the local broadcast manager only while the activity is
        // started. onStop unregisters and clears them, and the null checks prevent a second
        // registration.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valronex.anggacandracovermusikmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valronex.anggacandracovermusikmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valronex.anggacandracovermusikmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valronex.anggacandracovermusikmp3.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Redraws the controls from whatever the service already holds; if it is not bound yet,
        // onServiceConnected repeats this.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written to its JSON file unless the manager is already saving
        // or expanding.
        if (playlistExpandable && !Audio586290_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The player connection is released only when it is bound; the cache connection below is
        // released unconditionally.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Views are dropped so they are looked up again on the next start, and a running refresh
        // spinner is stopped.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tint)
    {
        // backgroundColor colors the controls, and -1 leaves their background as is. tint is
        // passed on as the primary color, where -1 means the theme default.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTint(tint);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * This receives set ringtone events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.valronex.anggacandracovermusikmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.valronex.anggacandracovermusikmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * This receives playlist events such as PLAYLIST_LOADED, ERROR, etc.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's replies about this activity's playlist file.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Whether the service plays (or may take) this activity's playlist
                final boolean samePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Apply the current repeat and shuffle modes to the new list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // samePlaylist was computed against the old local list, before it is replaced
                // here. It is also true when the service has no list, so the service takes the new
                // one.
                Playlist newPlaylist = Audio586290_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The modes from preferences override whatever the loaded file stored.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // Writes the loaded list back, now carrying the current modes.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        // audioService is non-null here, because samePlaylist is true only with a
                        // service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if ((audioService != null)
                            && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        blinkWhilePaused();
                    }
                }
                return;
            }
            // Nothing usable was loaded, so the list is rebuilt from the resource arrays.
            if ("com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No playlist was loaded, so expand the default playlist.
                expandPlaylist();
                return;
            }
            // Same as the loaded case, but without saving, since the manager was asked to save
            // after expanding, and the spinner stops even when no list came back.
            if ("com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                final boolean samePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio586290_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // Error replies carry a PlaylistStatus name. Only ERROR_EXPANDING needs action here,
            // which is stopping the spinner; an unknown name makes valueOf throw.
            if (!"com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.valronex.anggacandracovermusikmp3.Audio586290.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String status = intent.getStringExtra(
                        "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus resultStatus = PlaylistStatus.valueOf(status);

                    // Only expanding errors need handling.
                    switch (resultStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Starts a new CacheSyncTask for each LOADED broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            syncCache();
        }
    }

    /**
     * This broadcast receiver receives audio events and handles them
     * appropriately.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Only events for this activity's playlist matter.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // STATE_CHANGED carries a PlaybackState name. Each state sets the buttons, the blink
            // and the position, and afterwards the list is redrawn so the rows follow.
            if ("com.valronex.anggacandracovermusikmp3.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra(
                        "com.valronex.anggacandracovermusikmp3.extra.STATE");
                intent.getIntExtra("com.valronex.anggacandracovermusikmp3.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the pause button, the new track's text and a zeroed
                    // position.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks the title unless the no_track placeholder is shown.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkWhilePaused();
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position pushed by the service, or 0 if the extra is missing.
            if ("com.valronex.anggacandracovermusikmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra(
                            "com.valronex.anggacandracovermusikmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                return;
            }
            if ("com.valronex.anggacandracovermusikmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra(
                        "com.valronex.anggacandracovermusikmp3.extra.NOW_PLAYING_TEXT");
                // While the service is stopped and a real title is shown, new text blanks the
                // title instead. Empty or missing text shows no_track.
                if ((text != null) && (text.length() != 0))
                {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // An error replaces the title with its message when one is given.
            if (!"com.valronex.anggacandracovermusikmp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valronex.anggacandracovermusikmp3.broadcast.ERROR".equals(action))
            {
                final String message = intent.getStringExtra(
                        "com.valronex.anggacandracovermusikmp3.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files
     * and the player state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * activity must be set before execute. doInBackground reads its playlist and services from a
         * background thread.
         */
        Audio586290 activity;

        /**
         * Returns whether any cache state changed, which decides whether onPostExecute redraws the
         * list.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // A downloaded entry stays marked cached only while NetworkState reports a
                // connection and its file exists. canAutoQueue lets QUEUED entries be queued
                // again.
                boolean keepCached = NetworkState.isConnected();
                boolean canAutoQueue = NetworkState.allowQueuedDownloads();
                if (activity.audioService != null)
                {
                    // Play states are set only for the service's current item when the service
                    // holds this playlist. With a different list, AudioItem.empty() is compared
                    // instead, and isCurrent is used only together with shownPlaylist.
                    final boolean shownPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem selectedItem = shownPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.url;
                            final boolean isCurrent = item.isSameAs(selectedItem);
                            // Only items the cache service tracks are reconciled.
                            if (activity.audioCacheService.isTracked(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // Flag downloaded but no file or no connection: the entry is
                                // marked not cached. Flag false but state DOWNLOADED: marked
                                // cached if the file is there, otherwise reset to NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(keepCached && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setCached(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCached(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are queued again when allowed and downloadable.
                                // PLAYING or STREAMING entries that are not the current item of
                                // the shown playlist become STOPPED.
                                if (canAutoQueue && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!shownPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Show the play state of the current item.
                            if (shownPlaylist && isCurrent)
                            {
                                // The current item gets STREAMING or PLAYING from the service, or
                                // PAUSED. When the service is neither playing nor paused, the
                                // entry is left alone.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(key, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached markers are reconciled, by the same rules
                    // as in the first branch.
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.url;
                            if (activity.audioCacheService.isTracked(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded)
                                {
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(key, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCached(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Nothing is redrawn after cancellation, or when no state changed.
            if (!isCancelled() && changed && (activity.trackList != null))
            {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
