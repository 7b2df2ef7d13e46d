/*
 * Runs each of three audio screens through what a user sees and does: the title, the track rows
 * and the controls bar; the shuffle and repeat toggles and how they persist; sharing; the
 * long-press track menu; and the formats for times and share text. The parameterized runner makes
 * one test instance per screen name, and setUp gives each test a new Host. Resource names are
 * built from the screen name (for example "Audio586307_track_titles") and looked up by identifier,
 * so every screen needs arrays and strings under those names. After a click or a recreate, a test
 * calls host.run() before it asserts on the effects.
 */
package com.valronex.anggacandracovermusikmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of each audio screen, from its launcher intent on. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Each name serves as the test label ({0}) and as the simple class name of an activity in this
     * package; launch() loads it with Class.forName, so a name with no matching class fails there.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio586290"}, {"Audio586307"}, {"Audio586309"}});
    }

    private final String screen;
    /**
     * A new Host is built before every test; tests reach the application through host.app and
     * running services through host.service.
     */
    private Host host;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @Test
    public void opensWithTitleTracksAndControls() throws Exception {
        Activity activity = Launcher.open(host, screen);
        // The opened activity must be exactly the class the parameter names, not some other
        // screen.
        assertEquals(screen, activity.getClass().getSimpleName());
        // The expected title is a string resource found by name, such as
        // "Audio586290_activity_title".
        assertEquals(string(screen + "_activity_title"), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The rows are compared in order with the whole titles array, and rowTitles sees only
        // laid-out children, so this passes only while every row fits on screen.
        assertEquals(Arrays.asList(titles()), rowTitles(activity));
        assertTrue(activity.findViewById(R.id.music_controls).isShown());
        // Before any track is chosen, the bar shows the no_track text, with play visible and pause
        // hidden.
        assertEquals(host.app.getString(R.string.no_track), text(activity, R.id.track_title));
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertFalse(activity.findViewById(R.id.pause).isShown());
    }

    @Test
    public void shuffleTurnsOnAndOffAndIsKept() throws Exception {
        // Uses launch() rather than Launcher.open because the recreate below needs the controller.
        ActivityController<? extends Activity> controller = launch();
        Activity activity = controller.get();
        ImageView button = activity.findViewById(R.id.indicator_shuffle);
        // Taken before any click as the off look; every later state is judged only by comparing
        // filters with this one and with on.
        ColorFilter off = button.getColorFilter();

        button.performClick();
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        ColorFilter on = button.getColorFilter();
        assertNotEquals(off, on);
        // prefs() reads one file that does not depend on the screen, so all three screens are
        // expected to store the mode there under "PLAYLIST_MODE".
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        button.performClick();
        assertEquals(host.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, button.getColorFilter());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

        // The menu item must drive the same three things as the button: the filter, the mode in
        // AudioService and the stored preference.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(on, button.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));

        // recreate destroys the activity and builds a new one. The button is looked up again
        // because the old view belongs to the destroyed instance. The new instance must restore
        // both the filter and the checked menu item.
        controller.recreate();
        host.run();
        activity = controller.get();
        button = activity.findViewById(R.id.indicator_shuffle);
        assertEquals(on, button.getColorFilter());
        assertTrue(menuItem(activity, R.id.shuffle_mode_on).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(off, button.getColorFilter());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatCyclesAndIsKept() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity activity = controller.get();
        ImageView button = activity.findViewById(R.id.indicator_repeat);
        ColorFilter off = button.getColorFilter();

        // Each click moves the mode one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
        // with a toast for each step, so three clicks restore the off filter.
        button.performClick();
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, button.getColorFilter());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        button.performClick();
        assertEquals(host.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The test only requires ONE_TRACK and ALL_TRACKS to look different from off, not
        // different from each other.
        assertNotEquals(off, button.getColorFilter());
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        button.performClick();
        assertEquals(host.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, button.getColorFilter());
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));

        // Menu items set a mode directly instead of cycling: single, then all, with no OFF in
        // between.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        // The all-tracks look is captured here so the recreated screen can be compared with it.
        ColorFilter all = button.getColorFilter();
        assertNotEquals(off, all);

        controller.recreate();
        host.run();
        activity = controller.get();
        button = activity.findViewById(R.id.indicator_repeat);
        assertEquals(all, button.getColorFilter());
        assertTrue(menuItem(activity, R.id.repeat_mode_all).isChecked());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(off, button.getColorFilter());
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesTheCurrentOrChosenTrack() throws Exception {
        Activity activity = Launcher.open(host, screen);
        String[] titles = titles();
        // Nothing selected yet: the app's name.
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing selected, the share text fills the listening_to template with the app's
        // name.
        assertEquals(listeningTo(host.app.getString(R.string.app_name)), sent(activity));

        // This needs a third laid-out row. The click selects that track, and the share below names
        // it.
        row(activity, 2).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(listeningTo(titles[2]), sent(activity));

        // Share is the last entry (see longPressShowsTheTrackMenu). From the context menu it
        // shares the long-pressed row 0, not the selected row 2.
        AlertDialog menu = contextMenu(activity, 0);
        shadowOf(menu.getListView()).performItemClick(menu.getListView().getCount() - 1);
        assertEquals(listeningTo(titles[0]), sent(activity));
    }

    @Test
    public void longPressShowsTheTrackMenu() throws Exception {
        Activity activity = Launcher.open(host, screen);
        AlertDialog menu = contextMenu(activity, 1);
        // The menu's title is the pressed row's title, and its entries come in this fixed order.
        assertEquals(titles()[1], shadowOf(menu).getTitle().toString());
        List<String> entries = new ArrayList<>(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"));
        assertEquals(entries, entries(menu));
        menu.dismiss();

        // Without telephony there is no ringtone to set.
        shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        entries.remove("Set as ringtone");
        assertEquals(entries, entries(contextMenu(activity, 1)));
    }

    /** The rules behind the controls bar's times and the share text: m:ss, h:mm:ss; only the metadata present, in brackets. */
    @Test
    public void timesAndShareTextFollowTheirRules() throws Exception {
        // The durations are registered before the screen opens. The assertions read them as
        // milliseconds: 65000 ms is 65 s, shown as 1:05, and 3725000 ms is 3600 + 120 + 5 s, shown
        // as 1:02:05 with hours and zero-padded minutes.
        String[] files = host.app.getResources().getStringArray(id(screen + "_track_files", "array"));
        host.addAsset(screen + "/" + files[0], 65000);
        host.addAsset(screen + "/" + files[1], 3725000);
        Activity activity = Launcher.open(host, screen);
        String[] titles = titles();

        row(activity, 0).performClick();
        host.run();
        assertEquals("1:05", text(activity, R.id.time_total));
        row(activity, 1).performClick();
        host.run();
        assertEquals("1:02:05", text(activity, R.id.time_total));

        // The items' fields are changed in place after launch, so the share text must be built
        // from the item when it is asked for.
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        adapter.getItem(0).album = "Live";
        adapter.getItem(0).year = "1999";
        adapter.getItem(1).artist = "Band";
        for (int i = 0; i < 2; i++) {
            AlertDialog menu = contextMenu(activity, i);
            shadowOf(menu.getListView()).performItemClick(menu.getListView().getCount() - 1);
            // Only the fields present go in the bracket, joined by ", ": row 0, with album and
            // year, gives " (Live, 1999)", and row 1, with only an artist, gives " (Band)".
            assertEquals(listeningTo(titles[i] + (i == 0 ? " (Live, 1999)" : " (Band)")), sent(activity));
        }
    }

    /** Opens the screen from its launcher intent, as Launcher.open does, keeping its controller. */
    private ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        String name = getClass().getPackage().getName() + "." + screen;
        // The manifest must declare this activity under a MAIN/LAUNCHER filter for the app's
        // package, or the test fails before the activity is built.
        assertTrue(host.app.getPackageManager().queryIntentActivities(intent, 0).stream()
                .anyMatch(entry -> entry.activityInfo.name.equals(name)));
        // The class name makes the launcher intent explicit, so it is the one the activity
        // receives.
        intent.setClassName(host.app, name);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        host.run();
        return controller;
    }

    private int id(String name, String type) {
        // A missing name gives 0, and the getString or getStringArray call that follows then
        // throws Resources.NotFoundException.
        return host.app.getResources().getIdentifier(name, type, host.app.getPackageName());
    }

    private String string(String name) {
        return host.app.getString(id(name, "string"));
    }

    private String[] titles() {
        return host.app.getResources().getStringArray(id(screen + "_track_titles", "array"));
    }

    private String listeningTo(String what) {
        return host.app.getString(R.string.listening_to, what);
    }

    private SharedPreferences prefs() {
        // The file is named after AudioActivity, whatever the screen. Mode 0 is MODE_PRIVATE.
        return host.app.getSharedPreferences("com.valronex.anggacandracovermusikmp3.AudioActivity", 0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(Activity activity, int index) {
        // The index counts laid-out children, which matches the adapter position only while the
        // list has not scrolled.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static List<String> rowTitles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses a row and returns the context menu the window shows for it. */
    private static AlertDialog contextMenu(Activity activity, int index) {
        // performLongClick returns false when nothing handles the press, so a row with no context
        // menu fails here.
        assertTrue(row(activity, index).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // Each item in the menu dialog's list adapter is the MenuItem itself, so its title is
            // the text the user sees.
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** The text of the ACTION_SEND the screen started last. */
    private static String sent(Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so each share is read once. A
        // share that started nothing gives null, and the next line then fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
