/*
 * Drives playback on each of three screens, which the parameterized runner feeds in one by one.
 * Each test gets a fresh Host and the same AudioService instance the screen binds to. The test
 * then opens the screen, either through Launcher.open or with its own launch intent carrying
 * extras. Rows are tapped, buttons clicked and the clock moved, and every such step ends with
 * host.run so service intents are delivered and loopers drained before assertions. Checks look at
 * both the screen's views and the service's state. tap, advance and assertNear are static so other
 * tests can drive a screen the same way.
 */
package com.valronex.anggacandracovermusikmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Playback on each screen (issue "Playback: AudioService"): the screen is opened from its launcher
 * intent and driven through its rows, control buttons, seek bar and options menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The name pattern labels each run with its screen, for example
     * tappingRowPlaysIt[Audio586290].
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio586290"}, {"Audio586307"}, {"Audio586309"}});
    }

    private final String screen;
    private Host host;
    private Activity activity;
    private AudioService service;
    /**
     * The expected titles come from the screen's own array, for example Audio586290_track_titles,
     * so each run checks against its own list.
     */
    private String[] titles;

    public PlaybackTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Host.service returns the one instance per class that is also handed out on binding, so
        // the test inspects the same player the screen drives.
        service = host.service(AudioService.class);
        titles = host.app.getResources().getStringArray(host.app.getResources()
                .getIdentifier(screen + "_track_titles", "array", host.app.getPackageName()));
    }

    private void open() throws Exception {
        activity = Launcher.open(host, screen);
    }

    /** Opens the screen from its launcher intent with extras added, as a caller of the screen does. */
    private Activity open(Intent extras) throws Exception {
        // The activity class is named directly from the package and the screen name instead of
        // being resolved, and the given extras are copied onto the launch intent.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, getClass().getPackage().getName() + "." + screen).putExtras(extras);
        return start(launch);
    }

    private Activity start(Intent intent) throws Exception {
        // The class is read from the intent's component, so this works for a launch intent and for
        // the intent a notification starts.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity opened = Robolectric.buildActivity(type, intent).setup().get();
        host.run();
        return opened;
    }

    static void tap(Host host, Activity activity, int row) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView creates view holders only during layout, so without this measure and
        // layout findViewHolderForAdapterPosition would return null for the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // performClick returns true only when a click listener is set, so the assertion also
        // proves that the row reacts to taps.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performClick());
        host.run();
    }

    private void tap(int row) throws Exception {
        tap(host, activity, row);
    }

    private void click(int id) throws Exception {
        assertTrue(activity.findViewById(id).performClick());
        host.run();
    }

    static void advance(Host host, long millis) throws Exception {
        // idleFor moves the main looper's clock forward and runs every delayed post that falls due
        // in that window, such as progress ticks; host.run then lets the services react.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Positions follow the clock, which each drawn frame moves on by a few ms. */
    static void assertNear(int expected, int actual) {
        // Passes when actual lies between expected and expected + 99; for example, expected 1000
        // accepts 1000 to 1099 but rejects 999, so a position must never lag behind the clock.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 100);
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    @Test
    public void tappingRowPlaysIt() throws Exception {
        open();
        tap(1);
        assertEquals(titles[1], text(activity, R.id.track_title));
        assertTrue(service.isPlaying());
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        advance(host, 1000);
        // After one second of clock the progress is in milliseconds near 1000, and the time label
        // reads 0:01 in minutes and seconds.
        assertNear(1000, seekBar().getProgress());
        assertEquals("0:01", text(activity, R.id.time_current));
    }

    @Test
    public void pauseAndPlayResume() throws Exception {
        open();
        tap(0);
        advance(host, 700);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(activity, R.id.play));
        // The position is taken at the moment of pausing; two seconds then pass while paused, and
        // resuming must start from this position rather than from about 2700.
        int position = service.getCurrentPosition();
        assertNear(700, position);
        advance(host, 2000);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(titles[0], service.getNowPlayingText());
        assertNear(position, service.getCurrentPosition());
        assertTrue(shown(activity, R.id.pause));
        int resumed = service.getCurrentPosition();
        advance(host, 300);
        // Once resumed, the position follows the clock again, for example from about 700 to about
        // 1000.
        assertNear(resumed + 300, service.getCurrentPosition());
    }

    @Test
    public void menuStopStops() throws Exception {
        open();
        tap(0);
        advance(host, 500);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.run();
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position, while the screen resets to progress 0 and
        // 0:00.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shown(activity, R.id.play));
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveTheTrack() throws Exception {
        open();
        tap(0);
        click(R.id.next);
        assertEquals(titles[1], text(activity, R.id.track_title));
        assertEquals(titles[1], service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        click(R.id.next);
        click(R.id.prev);
        assertEquals(titles[1], text(activity, R.id.track_title));
        // Next moves to index 2 and previous moves back to 1, so both the playlist index and the
        // title are checked.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingSeekBarSeeks() throws Exception {
        open();
        tap(0);
        SeekBar bar = seekBar();
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is called in the order a real drag produces: start tracking, change marked
        // as fromUser, stop tracking. setProgress alone would not count as a user change.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(1200);
        listener.onProgressChanged(bar, 1200, true);
        listener.onStopTrackingTouch(bar);
        host.run();
        // A seek to 1200 ms must stick: the position starts there, and the label shows 0:01.
        assertNear(1200, service.getCurrentPosition());
        assertEquals("0:01", text(activity, R.id.time_current));
        assertTrue(service.isPlaying());
    }

    @Test
    public void currentTimeBlinksWhilePaused() throws Exception {
        open();
        tap(0);
        click(R.id.pause);
        // While paused the current time blinks every 500 ms: hidden at 500, shown at 1000, hidden
        // at 1500.
        advance(host, 500);
        assertFalse(shown(activity, R.id.time_current));
        advance(host, 500);
        assertTrue(shown(activity, R.id.time_current));
        advance(host, 500);
        assertFalse(shown(activity, R.id.time_current));
        click(R.id.play);
        advance(host, 500);
        // After play the label is visible again and stays visible 500 ms later.
        assertTrue(shown(activity, R.id.time_current));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        // The AutoPlayTrack extra set to 2 starts the third track without any tap.
        activity = open(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals(titles[2], service.getCurrentItem().title);
        assertEquals(titles[2], text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));
    }

    @Test
    public void unplayableSourceReportsErrorAsTitle() throws Exception {
        open();
        // The file at index 1 of the screen's _track_files array is opened exactly as the app
        // opens it, so the data source key matches the one Host.addAsset registered and only row 1
        // fails.
        String file = host.app.getResources().getStringArray(host.app.getResources()
                .getIdentifier(screen + "_track_files", "array", host.app.getPackageName()))[1];
        AssetFileDescriptor afd = host.app.getAssets().openFd(screen + "/" + file);
        ShadowMediaPlayer.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), new IOException("unreadable"));
        // The key is built from the file the descriptor points at and its offset, so closing the
        // descriptor after registering leaves the failure in place.
        afd.close();
        tap(1);
        assertTrue(service.isStopped());
        // A failure to play replaces the title with "Unable to play " followed by the track's
        // title.
        assertEquals("Unable to play " + titles[1], text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.play));
    }

    @Test
    public void playsInForegroundWithNotificationOpeningTheScreen() throws Exception {
        open();
        tap(0);
        // While playing, the service runs in the foreground with a notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertFalse(shadowOf(service).isForegroundStopped());
        // Sending the content intent only records an activity start, which the test fetches and
        // starts itself.
        notification.contentIntent.send();
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(activity.getClass().getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        Activity reopened = start(intent);
        // The reopened instance must take the current track and the pause state from the service,
        // because it has played nothing itself.
        assertEquals(titles[0], text(reopened, R.id.track_title));
        assertTrue(shown(reopened, R.id.pause));
        assertTrue(shadowOf(reopened).clickMenuItem(R.id.stop));
        host.run();
        // A stop from the reopened screen ends foreground mode.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
