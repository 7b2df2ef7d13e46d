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
import android.widget.AdapterView;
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
 * Expects the following resources to be present in the corresponding arrays.xml:
 *    Audio586307_track_files, Audio586307_track_titles, Audio586307_track_descriptions,
 *    Audio586307_track_types
 */
public class Audio586307 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.OnTrackMenuListener {

    private static boolean firstLaunch = true;
    private static AndromoActivity.ParentNavigator parentChecker = new AndromoActivity.ParentNavigator();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    /**
     * -1 means no track to auto-play.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstOnConnect;
    private boolean retainingConfig;

    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private View trackInfoView;
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem gettingInfoItem;
    boolean showingTrackInfo;
    BackgroundLoader infoTask;
    volatile String lastBadUrl;

    private boolean playlistExpandable;
    private boolean showProgress;
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private int swatchColor;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private AudioCacheApi cacheRequest;
    /**
     * -1 in either pending field means no sound action is waiting on a permission.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start equal and are replaced by applyThemeColor. highlightColor keeps this value when
     * the toolbar theme is missing.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    private int lastRotation = -1;
    int appNameResId = -1;

    // Toggles the visibility of the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick flips visibility. blinkVisible starts false, so the first tick hides the time
        // and the next shows it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586307_activity_title);

        // Inflate the audio control buttons on the bottom of the layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout instead
            // of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when null, so a button found earlier is kept.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameResId as not yet set. It is filled from AppLabels once.
        if (appNameResId == -1) {
            appNameResId = AppLabels.getAppNameResId(this);
        }

        // Track-info and playlist flags come back from the bundle written in onSaveInstanceState.
        // Each key here must match the one used there, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved title is restored; a null statusText leaves the title text from the
            // layout.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the Intent that started the activity to see if we should play anything right away
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // While the playlist manager is loading or expanding, no new load is started; the activity
        // waits for its broadcasts instead.
        boolean canLoadSavedPlaylist =
                !Audio586307_PlaylistManager.isLoadingOrExpanding(this);

        if (canLoadSavedPlaylist) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio586307_track_types,
                    R.array.Audio586307_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While a track-info dialog or lookup is being restored, a maximum age of 0 is
                // passed instead of one day.
                loadPlaylist(showingTrackInfo || gettingInfoItem != null ? 0L : PLAYLIST_MAX_AGE);
            } else {
                // A playlist that cannot be expanded is built right away from the resource arrays,
                // with the saved shuffle and repeat modes. No manager request is made.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This storage key must match the one in expandPlaylist.
                builder.uri = "Audio586307/playlist_1022859_622418_586307";
                Playlist.PlaylistBuilder filled = builder.loadFromResources(this,
                        R.array.Audio586307_track_files,
                        R.array.Audio586307_track_titles,
                        R.array.Audio586307_track_descriptions,
                        R.array.Audio586307_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getSavedShuffleMode();
                filled.repeatMode = getSavedRepeatMode();
                filled.activityClassName = this.getClass().getName();
                playlist = filled.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here. After a restore, the bundled
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio586307_track_types,
                        R.array.Audio586307_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner starts only while the manager is expanding; a plain load shows none.
            if (Audio586307_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set the initial volume control for the activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStartRequested prevents a second bindService between this call and
        // onServiceConnected, since serviceBound only turns true in that callback.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.valronex.anggacandracovermusikmp3.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while null. onStop unregisters and nulls all four, so
        // every start pairs with exactly one stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valronex.anggacandracovermusikmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valronex.anggacandracovermusikmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valronex.anggacandracovermusikmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache service's LOADED broadcast syncs the list again once a cache file is read.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valronex.anggacandracovermusikmp3.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // The UI is refreshed now even though the service may not be bound yet. onServiceConnected
        // refreshes it again once it is.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it came from expansion and the manager is not already
        // saving or expanding it.
        if (playlistExpandable &&
                !Audio586307_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist and any expansion that has taken place
            savePlaylist();
        }

        // Stop the CacheSyncTask
        if (cacheTask != null) {
            // The cache task is cancelled so it stops updating entries once the activity is no
            // longer visible.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceStartRequested = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // titleView and seekBar are dropped so they are looked up again once the activity is
        // visible.
        titleView = null;
        seekBar = null;

        // Stopping here also clears showProgress, so a restart does not show a stale spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A pending track-info lookup is cancelled along with the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list scroll and playback state are written on every pause.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig is true only from this call until the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A status of EXPANDED requests
        // expansion again, and SAVED reloads with the one-day limit.
        if (playlistExpandable) {
            AdManager.resetAdState();

            PlaylistStatus status = Audio586307_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // gettingInfoItem is stored only when set, so onCreate reads null back when no lookup was
        // pending.
        if (gettingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is written only while the info dialog shows. Otherwise no key is
        // written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", showProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each info field shows its heading, divider and text together only when non-empty. Empty
        // or null fields hide all three.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the no-title text instead.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View line;
                View header;

                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, and the restored offset is not clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Track info comes from one of three sources: Shoutcast stats for streams, an asset
            // file descriptor, or a file path.
            final AudioItem item = gettingInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Get info from Shoutcast, unless the URL already failed before
                    if (isNewUrl(item.url)) {
                        gettingInfoItem = item;
                        RemoteMetadataTask task = new RemoteMetadataTask(new Audio586307TrackInfoCallback(this, item));
                        infoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, ShoutcastStats.empty());
                    }
                } else {
                    // Get info from local file
                    gettingInfoItem = item;
                    TrackDetailsListener listener = new TrackDetailsHandler(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;
                        try {
                            String name = item.url;
                            // Assets inside a playlist folder are opened as folder, slash, name; a
                            // null or empty folder opens the name as is. For example, folder
                            // "music" with url "a.mp3" opens "music/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && folder.equals("") == false) {
                                name = folder + "/" + name;
                            }
                            AssetFileDescriptor afd =
                                    getAssets().openFd(name);
                            task.execute(afd);
                        } catch (IOException e) {
                            // The plain info (title and description) is posted rather than shown
                            // here, so it runs after showDialog has finished preparing this dialog.
                            e.printStackTrace();
                            infoTask = null;
                            gettingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio586307TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        UriMetadataTask task = new UriMetadataTask(listener);
                        infoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With no item to look up, for example when none came back from the bundle, the
                // progress dialog is dismissed on the next pass of the message loop, with a toast.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_WRITE_SETTINGS comes back from the system settings screen. The pending sound
        // action resumes only if permission was granted and both pending values are still set.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, including those passed on to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void applyThemeColor(int swatch) {
        // -1 means no swatch, so the control color of the toolbar theme is used. When that theme
        // is missing, highlightColor keeps its earlier value.
        int color = swatch;
        if (color == -1) {
            int id = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainThemeAttributes(this, id));
                highlightColor = color;
            }
        } else {
            highlightColor = color;
        }

        // dimColor starts as highlightColor and is replaced by a dimmed form when the toolbar
        // theme exists.
        dimColor = highlightColor;
        int id = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeAttributes(this, id), highlightColor);
        }

        ImageView image;
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(highlightColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(highlightColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dimmed. updateShuffleIndicator and updateRepeatIndicator raise
        // them when a mode is on.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(highlightColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor) {
        // -1 means no swatch color, so the control bar background is left unchanged.
        if (color != -1) {
            swatchColor = color;

            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor(primaryColor);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Bail if the service is not playing the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.valronex.anggacandracovermusikmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.STATE");
                intent.getIntExtra("com.valronex.anggacandracovermusikmp3.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException when it is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared on stop only when it shows something other than the
                        // no-track text. A null statusText leaves it as is.
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Pausing keeps the current time blinking until stopTitleBlink runs on the
                    // next Preparing, Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so each row can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valronex.anggacandracovermusikmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, as between onStop and the
                // next refreshPlaybackUi.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.valronex.anggacandracovermusikmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTime(timeString);
                }
            } else if ("com.valronex.anggacandracovermusikmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the no-track text. Non-empty text is blanked while
                // the service is stopped, unless the title already shows the no-track text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.valronex.anggacandracovermusikmp3.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.valronex.anggacandracovermusikmp3.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the title unchanged.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // setService is worked out before playlist is replaced, because it compares the
                // service's list with the playlist shown until now. After the swap it would
                // compare against the new list instead.
                boolean setService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat and shuffle come from preferences and override whatever modes the loaded
                // playlist carried, so the user's last choice wins over the stored file.
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();

                Playlist loaded = Audio586307_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // The loaded playlist is saved back straight away, after the saved modes have
                    // been applied to it.
                    savePlaylist();

                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();   // Do this last so the seekbar, etc. can update properly

                    // The blink is restarted here because the newly loaded playlist may now match
                    // a paused service.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();   // Create a default playlist
            } else if ("com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As with PLAYLIST_LOADED, setService must be computed against the old playlist,
                // before it is replaced below.
                boolean setService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();

                Playlist expanded = Audio586307_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist, so a failed or
                // empty expansion does not leave it running.
                stopRefreshSpinner();
            } else if ("com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra(
                                "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant;
                    // valueOf throws IllegalArgumentException for any other text. Only
                    // ERROR_EXPANDING changes the screen, by stopping the spinner started in
                    // expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valronex.anggacandracovermusikmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valronex.anggacandracovermusikmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Brings the cache service's entries in line with the files on storage and with what the audio
     * service is doing. Returns true when any entry changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio586307 activity;

        @Override
        protected Object doInBackground(Object[] parms) {
            boolean result = false;

            // Loop through the playlist and bring the cache service's entries up to date
            Playlist currentPlaylist = activity.playlist;
            // Nothing is checked until both a playlist and a bound cache service exist; the task
            // then returns false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isConnected();
                boolean canAutoQueue = NetworkState.allowQueuedDownloads();

                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem =
                            (playingCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked for each item, so cancel(true) in onStop ends the
                    // walk early instead of finishing the whole playlist.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(curItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // An entry marked available is marked unavailable when storage is
                                // not available or its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again only when auto-queueing is
                                // allowed and the item is cacheable and not a stream.
                                if (canAutoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrent || !isCurrent)) {
                                    // PLAYING or STREAMING entries that are not the service's
                                    // current track of this playlist are set to STOPPED, so at
                                    // most the current track shows as playing.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped service
                            // leaves the entry as set above.
                            if (playingCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Do half of what we'd usually do, since we don't know if we're playing
                    int count = activity.playlist.size();
                    // Without an audio service, only file availability is reconciled. Playing
                    // states are left untouched because the current track is unknown.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when an entry was changed, since the unchanged
                                // cases continue above.
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateView = (Boolean) result;
            // A cancelled task never touches the list, even when it changed entries before it was
            // cancelled.
            if (!isCancelled() && updateView && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder. serviceRef can yield null, so
            // audioService is checked again before each use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // We're bound to the service; update the UI to reflect its playback state
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this activity's playlist. A service already holding the
                // same list keeps its own object, and the activity and adapter switch to it so
                // both sides share one list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // We use the service's playlist if it's the same as our own
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested through the AutoPlayTrack extra takes precedence over
                // playFirstOnConnect. Both are cleared once used, so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Indicators are refreshed from preferences even when no playlist exists yet.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // We're bound to the service; tell it to switch to our desired cache
            cacheService.switchCache("audio_cache.dat");
            // loadAndMerge runs after switchCache, so this activity's cache file is merged into
            // the cache just selected.
            cacheService.loadAndMerge("Audio586307_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheRequest is dropped together with the connection.
            cacheRequest = null;
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands the service this playlist again before starting it, so the play
                    // button always plays the list shown here. With no playlist, the index sent is
                    // 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio586307.this, audioService.getClass());
                        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio586307.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio586307.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays another list, prev only moves this list's selection
                    // and starts nothing.
                    if (isPlayingCurrentPlaylist()) {
                        // Tell the audio service to go to the previous item in its playlist
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                Audio586307.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.movePrevious();   // Go to the previous track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Same rule as prev: only this list's selection moves when the service plays
                    // another list.
                    if (isPlayingCurrentPlaylist()) {
                        // Tell the audio service to go to the next item in its playlist
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio586307.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceReason.MANUAL);   // Go to the next track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle
                    // off.
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                                R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getSavedRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored, so nothing plays.
        if (index >= 0) {
            // Start playing the newly selected track
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The item id carries the track index and the group id carries the action;
        // onContextItemSelected decodes both. Groups used here: 1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 info.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is shown only on devices with telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Its MenuItem is kept so the
        // spinner can be started on it, and a spinner requested before the menu existed starts
        // now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshSpinner();   // Refresh spinner was requested before item ready
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // Share text comes first from the service's now-playing text and shareable URL,
                // then from the playlist's current item, and last from the app label.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            trackTitle.equals(getString(R.string.no_track)) == false) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackItem.url;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String title = AppLabels.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                // Shuffle and repeat items return false so super still sees them. Repeat items
                // change the mode only when a playlist exists.
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaybackState();   // Save playback position across activity restart
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                consumed = false;
                break;
        }

        return (consumed) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure the correct shuffle mode is checked
        MenuItem root = null;

        root = menu.findItem(R.id.shuffle_mode);
        if (root != null) {
            SubMenu subMenu = root.getSubMenu();
            if (subMenu != null) {
                int id = (getSavedShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        root = menu.findItem(R.id.repeat_mode);
        if (root != null) {
            SubMenu subMenu = root.getSubMenu();
            if (subMenu != null) {
                int id;

                Playlist.RepeatMode mode = getSavedRepeatMode();

                switch (mode) {
                    // An unknown mode checks the OFF item.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The user has selected a menu item for the context menu
        boolean consumed = true;

        int id = item.getItemId();

        // INVALID_POSITION is rejected before the group switch, so no action runs with an invalid
        // track index.
        if (id != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case 1:   // Set as ringtone
                    if (ringtoneAllowed) {
                        // Without permission to write system settings, the user is first sent to
                        // grant it. onActivityResult resumes the action afterwards.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, id);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, id);
                        }
                    }
                    break;
                case 2:   // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, id);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, id);
                        }
                    }
                    break;
                case 3:   // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, id);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, id);
                        }
                    }
                    break;
                case 4:   // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String title = AppLabels.getAppName(this, appNameResId);
                                    text = getString(R.string.listening_to, title);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:   // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 11:   // Play once the track has been queued for caching
                    if (playlist != null) {
                        AudioItem curItem = playlist.getItem(id);
                        if (curItem != null) {
                            if (curItem.isDownloadable() && !curItem.type.isLiveStream()) {
                                // Hand the AudioService a PendingIntent so that playback can start
                                // once the file is available
                                int requestCode = IdGenerator.nextId();
                                Playlist nextPlaylist = playlist;
                                String title = curItem.title;

                                Intent playIntent = new Intent("com.valronex.anggacandracovermusikmp3.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.PLAYER_TYPE", 0);
                                if (nextPlaylist != null) {
                                    playIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.PLAYLIST_ID", nextPlaylist.id);
                                }
                                playIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio586307_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TITLE", title);
                                }
                                Intent load = Audio586307_PlaylistManager.createLoadIntent(this,
                                        "Audio586307_playlist.json");
                                // Each PendingIntent gets its own id from IdGenerator. An earlier
                                // one is then not matched and replaced by a later one with the
                                // same request code.
                                PendingIntent pendingLoad =
                                        PendingIntent.getService(this,
                                                IdGenerator.nextId(),
                                                load, 0);
                                playIntent.putExtra(
                                        "com.valronex.anggacandracovermusikmp3.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

                                // The play intent carries the track index, the playlist id, the
                                // manager prefix, and a PendingIntent that loads the saved
                                // playlist file.
                                PendingIntent pending = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                                if (pending != null) {
                                    // Without a bound cache service, the same request goes out as
                                    // a DOWNLOAD intent with AUTOPLAY set and the play intent
                                    // attached.
                                    if (cacheService != null) {
                                        cacheService.download(curItem.url, false, true, pending);
                                    } else {
                                        Intent dlIntent = new Intent("com.valronex.anggacandracovermusikmp3.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        dlIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", curItem.url);
                                        dlIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY", true);
                                        dlIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY_INTENT", pending);
                                        startService(dlIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:   // Queue for caching
                    if (playlist != null) {
                        AudioItem curItem = playlist.getItem(id);
                        if (curItem != null) {
                            if (curItem.isDownloadable() && !curItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(curItem.url);
                                } else {
                                    Intent dlIntent = new Intent("com.valronex.anggacandracovermusikmp3.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", curItem.url);
                                    dlIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.AUTOPLAY", false);
                                    startService(dlIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:   // Cancel pending caching
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(id);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.url);
                        }
                    }
                    break;
                case 14:
                case 15:   // Play
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:   // Pause
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause, stop and clear act on the service only when it plays this list
                        // and the chosen row is its current track.
                        if (sameList && playlist.isCurrentIndex(id) == true) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Audio586307.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:   // Stop
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(id) == true) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio586307.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:   // Clear the saved position (rewind)
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean refreshAll = false;
                        // Clearing the current track first seeks it to 0. Other rows have their
                        // saved position reset only when a cache service is bound.
                        if (sameList && playlist.isCurrentIndex(id) == true) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(id), 0);
                            }
                            refreshAll = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(id), 0);
                            refreshAll = true;
                        }
                        if (refreshAll) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:   // Remove from cache
                    if (playlist != null) {
                        AudioItem removeItem = playlist.getItem(id);
                        if (removeItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(removeItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.valronex.anggacandracovermusikmp3.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.valronex.anggacandracovermusikmp3.extra.FROM_URI", removeItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    consumed = false;
                    break;
            }
        } else {
            consumed = false;
        }

        return (consumed) ? true : super.onContextItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586307_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Runs CacheSyncTask once both the playlist and the cache service are there.
     */
    private void syncCache() {
        if (playlist != null && cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private void setupAdapter() {
        syncCache();
        if (recyclerView != null) {
            // The adapter is created once. Later playlists are swapped into it, so the list keeps
            // the same adapter.
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio586307);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the row saved under "listIndex" by savePlaybackState, or to 0 when
                // none was saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (playlist != null && audioService != null) {
                // Autoplay starts only when the service is stopped, or paused on another list; it
                // never interrupts this list while it plays or is paused. autoPlayTrack is
                // consumed either way.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && samePlaylist == false)) {   // Paused or stopped but different playlist
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playFirstOnConnect) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && samePlaylist == false)) {   // Paused or stopped but different playlist
                        playTrack(0);
                    }
                }

                // Cleared only when the service exists. Otherwise the request stays for
                // onServiceConnected.
                playFirstOnConnect = false;
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.assignNextId();

                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playlist that is not the same list as the new one is left in
                        // place. The service keeps playing its own list, and the new list gets no
                        // current index from it.
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only while the item at that index still equals the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by its URL.
                    if (index == -1 || !AudioItem.areEqual(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the index of what should be the current selection
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = newPlaylist.indexOf(curItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(curItem.url);
                            }
                        } else {
                            // With no current item in the service, the index becomes -1.
                            // isValidIndex rejects it, so the new list keeps its own current
                            // index.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Update the new playlist with the playback state of the audio service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Every hand-over also resets startPosition to 0, as the other hand-over points in this
            // class do.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    void showTrackInfo(final AudioItem item,
                               final ShoutcastStats stats) {
        // infoTask and gettingInfoItem are cleared right away. The dialog swap is posted to the
        // handler, so it runs on the main thread after the current callback returns.
        infoTask = null;
        gettingInfoItem = null;   // Nulling prevents dialog from reappearing after rotation
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewUrl(item.url);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastStats stats) {
        String shoutcast;
        // Only real stats add the stream song title and the status block. Null, or the
        // ShoutcastStats.empty() instance, shows the plain title. For example, title "Radio" with
        // song "Song" gives "Radio", two line breaks, then "Song".
        if (stats != null && stats != ShoutcastStats.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + newline + newline + stats.getSongTitle() : item.title;

            // A streamStatus of 0 counts as offline; any other value counts as online.
            shoutcast = getString(stats.streamStatus != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) +
                    newline +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners)) +
                    newline +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners)) +
                    newline +
                    getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Streams carry no artist, album or year here, so those fields are cleared and their rows
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog infoDialog = new ProgressDialog(this);
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                // Cancelling only tidies up while a lookup task exists.
                infoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    gettingInfoItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        });
                dialog = infoDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String name = "Audio".toLowerCase();
        return name + "_event";
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valronex.anggacandracovermusikmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Modes are stored as enum names. valueOf throws IllegalArgumentException if the
            // stored text is not a RepeatMode name.
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        // Falls back to the playlist, then the service, then OFF when no mode was read.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored under "PLAYLIST_MODE" as a ShuffleMode name; any other text makes valueOf
            // throw.
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // The mode is applied to the service's list as well as the local one, so playback and
            // display agree even when they are different objects.
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from this list. A
                // list shared with the service, already reshuffled above, is not shuffled a second
                // time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle uses highlightColor when on and dimColor otherwise.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color = dimColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = dimColor;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                // One Toast is reused, so quick taps replace its text instead of queueing several
                // toasts.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void expandPlaylist() {
        // The current playlist is first set to one built with only storage key, modes and owner,
        // no resource arrays. The arrays and the JSON file name go to the manager in the extras.
        Intent expandIntent = new Intent("com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio586307_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.uri = "Audio586307/playlist_1022859_622418_586307";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio586307_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio586307_track_files);
        expandIntent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio586307_track_titles);
        expandIntent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio586307_track_descriptions);
        expandIntent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio586307_track_types);
        expandIntent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.FILENAME",
                "Audio586307_playlist.json");
        expandIntent.putExtra(
                "com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshSpinner();
    }

    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Pending values are stored first so the permission and dialog callbacks can carry the
        // action on.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission hasn't been granted; determine if we need to ask for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested if they agree
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The positive button requests with pendingRequestCode,
                                        // the same value as requestCode here, so the result maps
                                        // back to the right sound type.
                                        ActivityCompat.requestPermissions(Audio586307.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted, so perform the action
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_FOR_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Pending values are cleared once the action has been run directly.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // "setAsSound" can be ringtone, notification, or alarm (depending on ringtoneType)
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Setting a sound requires mounted external storage. Streams are refused, and ringtones
        // are refused on devices without telephony.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex) == true) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    boolean allowed = true;
                    if (item.type.isLiveStream()) {
                        allowed = false;
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // The ringer doesn't exist on WiFi-only devices.
                        allowed = false;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                    if (allowed) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valronex.anggacandracovermusikmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valronex.anggacandracovermusikmp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.valronex.anggacandracovermusikmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int id = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid; any other type throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Below API 23 there is no separate write-settings permission, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.valronex.anggacandracovermusikmp3"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {   // Without a manager, assume the device can ring
            int type = manager.getPhoneType();
            // PHONE_TYPE_NONE marks a device without a phone radio. A missing manager counts as
            // able to ring.
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    private boolean cacheFileExists(String path) {
        // Returns false with no bound cache service or an empty path. The path is resolved through
        // the cache service before the check.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager.action.LOAD",
                null, this, Audio586307_PlaylistManager.class);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.FILENAME", "Audio586307_playlist.json");
        // maxAge is in milliseconds; PLAYLIST_MAX_AGE is 86,400,000, one day.
        intent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.valronex.anggacandracovermusikmp3.Audio586307.PlaylistManager.action.SAVE",
                null, this, Audio586307_PlaylistManager.class);
        intent.putExtra("com.valronex.anggacandracovermusikmp3.PlaylistManager.extra.FILENAME", "Audio586307_playlist.json");

        // Ensure the latest playlist is cached
        Audio586307_PlaylistManager.setCurrentPlaylist(playlist);

        // The manager is given the current playlist just before the request, so the save writes
        // this list and not an older one.
        startService(intent);
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when no title view exists, so it can be saved and restored.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void stopTitleBlink() {
        // The current time is left visible after the blink stops. Nothing happens while
        // currentTimeView is null.
        if (blinker != null && currentTimeView != null) {
            blinker.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {    // Can be -1 when switching tracks
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The updater reschedules itself every 1000 ms only while playing. Once
                    // playback stops or pauses, it ends on its own.
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void playTrack(int trackNum) {
        if (playlist != null) {
            // Tell the playlist what the current track is
            playlist.setCurrentIndex(trackNum);
        }

        // A null adapter or item means nothing is sent to the service, though the playlist's index
        // has already moved.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackNum) : null;
        if (item != null) {
            if (audioService != null) {
                // Tell the audio service what to play
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);

                // Tell the audio service to play the specified track
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio586307.this,
                        audioService.getClass());
                intent.putExtra("com.valronex.anggacandracovermusikmp3.extra.TRACK_INDEX", trackNum);
                startService(intent);

                // titleView is dropped so the next setTrackTitle looks the view up again.
                titleView = null;

                // When not bound yet, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI.
                if (serviceBound == false) {
                    serviceStartRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();   // Do this last so the seekbar, etc. can update properly
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the title followed by album, artist and year in brackets, skipping empty parts, then
     * adds a shareable URL and wraps the result in listening_to. For example, title "Song", artist
     * "B", year "1999" and no album give "Song (B, 1999)". An untitled item uses its URL, and a
     * null item gives listening_to of an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum =
                        (album != null && album.length() > 0);
                boolean hasArtist =
                        (artist != null && artist.length() > 0);
                boolean hasYear =
                        (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += (", " + artist);
                        }
                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    private boolean isNewUrl(String url) {
        // A null URL never counts as new, so no stats are fetched for it.
        return (url != null && (url.equals(lastBadUrl) == false));
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list, saves 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current track are saved only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaybackUi() {
        // seekBar is looked up on every refresh, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // Set the seekbar maximum
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title shows
                    // yet or it shows the no-track text.
                    if (titleView == null || statusText == null ||
                            statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int trackPos = audioService.getCurrentPosition();
                    if (trackPos != -1) {
                        seekBar.setProgress(trackPos);
                        String posString = TimeFormatter.format(trackPos);
                        setCurrentTime(posString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime((totalTime != -1) ?
                            TimeFormatter.format(totalTime) : "0:00");

                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. User seeks reach the service only while
                // it plays this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean userTouch) {
                        if (userTouch && audioService != null) {
                            // User initiated the progress change
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                // Ensure the button's state is correct
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or another list playing, the controls reset to a stopped, empty
                // state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service is on this list; otherwise the
        // play button shows. Exactly one of the two is visible when both exist.
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Playlists are compared with isSamePlaylist, not by reference.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * If the refresh item does not exist yet, showProgress records the request.
     * onCreateOptionsMenu starts the spinner once the item is ready.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // showProgress is cleared even without the item, which cancels a deferred start.
        showProgress = false;
    }

    /**
     * Dialog ids passed to showDialog and removeDialog, and matched in onCreateDialog and
     * onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * These request codes also select the sound type when a permission result comes back.
     * REQUEST_WRITE_SETTINGS is kept apart from them.
     */
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Maximum age of a saved playlist before it is reloaded (one day)
    private static final long PLAYLIST_MAX_AGE = 86400000L;
}
