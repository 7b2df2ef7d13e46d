/*
 * Drives the ringtone, notification and alarm entries of a row's context menu on each screen that
 * TrackInfoTest.screens lists. A local broadcast receiver records the suffix of each
 * SetRingtoneService result in outcomes. assertSet then checks the system default, the latest
 * media-store insert and the copied file's bytes. Helpers stage the two permission paths: settings
 * access through an app-op and a settings screen started for result, and storage through a
 * permission request answered with receiveResult. After each choice a test must call run, so that
 * pending work and the service's broadcast are delivered before the checks.
 */
package com.valronex.anggacandracovermusikmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound through a row's context menu, the
 * permissions asked for on the way, and the refusals.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Prefix of the service's result actions; the receiver strips it, so outcomes holds
     * "RINGTONE_SET" or "ERROR".
     */
    private static final String SERVICE = "com.valronex.anggacandracovermusikmp3.SetRingtoneService.";
    /**
     * TYPES, ENTRIES and FLAGS are indexed in parallel by the sound number that choose and
     * assertSet use: 0 ringtone, 1 notification, 2 alarm.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    private static final String[] FLAGS = {MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};

    private static final String FAKE_MEDIA_PROVIDER = "robolectric.installFakeMediaProvider";
    /**
     * The property's previous value, or null if it was unset, kept so that
     * restoreFakeMediaProvider can put it back.
     */
    private static String fakeMediaProvider;

    /**
     * Robolectric's FakeMediaProvider keeps scoped storage's rules (no _data on insert, a delete that
     * matches nothing throws), which a device does not apply to an app on legacy storage like this one
     * (target SDK 28). Without it the host's resolver records each insert and answers it with the
     * collection's uri and a row number: that is what the checks read.
     */
    @BeforeClass
    public static void withoutFakeMediaProvider() {
        fakeMediaProvider = System.setProperty(FAKE_MEDIA_PROVIDER, "false");
    }

    @AfterClass
    public static void restoreFakeMediaProvider() {
        // Removing the property first ensures that, when none was set before, "false" does not
        // remain for the test classes run after this one.
        System.getProperties().remove(FAKE_MEDIA_PROVIDER);
        if (fakeMediaProvider != null) {
            System.setProperty(FAKE_MEDIA_PROVIDER, fakeMediaProvider);
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> parameters() {
        // The screens are shared with TrackInfoTest, so every test runs once per screen, and the
        // name pattern puts the screen in each test's name.
        return TrackInfoTest.screens();
    }

    private final String screen;
    private final List<String> outcomes = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the two prefixed actions, so cutting at the prefix length
            // always leaves the bare outcome name.
            outcomes.add(intent.getAction().substring(SERVICE.length()));
        }
    };
    /**
     * Created anew in setUp for each test; run drives its pending work and services records the
     * services started.
     */
    private Host host;

    public RingtoneTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // Android's filter matching needs every category of an intent to appear in the filter, so
        // the default category is listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test's receiver from recording broadcasts into a later test's
        // run.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    /** Chooses a context-menu entry (0 ringtone, 1 notification, 2 alarm) on a row. */
    private static void choose(Activity activity, int row, int sound) {
        // entry finds the row's menu item for that string, and onContextItemSelected must return
        // true to show the activity handled it.
        assertTrue(activity.onContextItemSelected(TrackInfoTest.entry(activity, row, ENTRIES[sound])));
    }

    /**
     * The default sound of the kind is the latest media-store entry, flagged so, whose file in the
     * kind's public folder holds the row's bytes; RINGTONE_SET was broadcast.
     */
    private void assertSet(int row, int sound, int times) throws Exception {
        // run comes first, so the service has finished and broadcast before anything is read.
        run();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[sound]);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement entry = inserts.get(inserts.size() - 1);
        // The resolver answers the n-th insert with the collection uri plus "/n". For example, the
        // third insert in setsTheTrackAsEachKindOfSound must leave the default pointing at
        // ".../3".
        assertEquals(Uri.parse(entry.getUri() + "/" + inserts.size()), uri);
        ContentValues values = entry.getContentValues();
        assertTrue(values.getAsBoolean(FLAGS[sound]));
        // The DATA column gives the copy's path, and its parent must be the kind's public folder.
        File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        assertEquals(Environment.getExternalStoragePublicDirectory(folders[sound]), copy.getParentFile());
        // The row's file name comes from the screen's track_files array, and the copy must match
        // the bundled asset byte for byte.
        String file = host.app.getResources().getStringArray(TrackInfoTest.resId(R.array.class, screen + "_track_files"))[row];
        assertArrayEquals(Files.readAllBytes(new File(Host.ASSETS, screen + "/" + file).toPath()),
                Files.readAllBytes(copy.toPath()));
        // times counts every broadcast in the test so far, so an extra ERROR or a repeated result
        // fails here.
        assertEquals(times, outcomes.size());
        assertEquals("RINGTONE_SET", outcomes.get(times - 1));
    }

    /** Host.run, then the main looper once more: the service's broadcast comes from its worker thread. */
    private void run() throws Exception {
        host.run();
        // Idling runs every task queued on the main looper by then, including the broadcast that
        // the worker thread posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void settingsAccess(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package; the tests use
        // MODE_ERRORED for no access and MODE_ALLOWED for access.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** Checks the latest dialog's message and clicks its OK button. */
    private static void confirm(Activity activity, int message) {
        assertEquals(activity.getString(message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        TrackInfoTest.clickOk();
    }

    /** Chooses a sound on row 0 without settings access: confirms the explanation, gets the settings screen. */
    private ShadowActivity.IntentForResult askSettings(Activity activity, int sound) throws Exception {
        choose(activity, 0, sound);
        confirm(activity, R.string.write_settings_permission_request);
        // The settings screen must be started for result, with the package uri as data, so that
        // the activity gets the user's answer back.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), asked.intent.getDataString());
        return asked;
    }

    /** Answers the pending permission request as the system does, granting the storage permission. */
    private void grant(Activity activity) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The activity's permission request is seen as a started-for-result intent listing the
        // requested names, and only the storage permission is expected.
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{STORAGE}, names);
        // The grant is recorded before the result is delivered, so any check the activity makes on
        // receiving it already sees the permission.
        shadowOf(host.app).grantPermissions(STORAGE);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void setsTheTrackAsEachKindOfSound() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity activity = Launcher.open(host, screen);

        for (int sound = 0; sound < 3; sound++) {
            // The row matches the sound number (row 0 ringtone, 1 notification, 2 alarm), and each
            // choice adds one broadcast, so sound + 1 are expected.
            choose(activity, sound, sound);
            assertSet(sound, sound, sound + 1);
        }
    }

    @Test
    public void asksForSettingsAccessAndGoesOnOnlyWhenGranted() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Access is refused before the activity opens, so the first choice has to pass through the
        // explanation dialog.
        settingsAccess(AppOpsManager.MODE_ERRORED);
        Activity activity = Launcher.open(host, screen);

        ShadowActivity.IntentForResult asked = askSettings(activity, 1);
        // Access is allowed before RESULT_OK arrives, so the activity goes on and sets row 0 as
        // the notification sound.
        settingsAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertSet(0, 1, 1);

        settingsAccess(AppOpsManager.MODE_ERRORED);
        asked = askSettings(activity, 2);
        // After a cancel nothing is set: outcomes still holds only the earlier broadcast, and no
        // alarm default exists.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        run();
        assertEquals(1, outcomes.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void asksForStoragePermissionAndGoesOnWhenGranted() throws Exception {
        shadowOf(host.app).denyPermissions(STORAGE);
        Activity activity = Launcher.open(host, screen);

        choose(activity, 0, 0);
        run();
        // While the request is still open, no broadcast has been sent.
        assertTrue(outcomes.isEmpty());
        grant(activity);
        assertSet(0, 0, 1);

        // Where Android wants an explanation first, the dialog comes before the request.
        shadowOf(host.app).denyPermissions(STORAGE);
        // With the rationale flag on, the dialog comes first and no request has started yet, as
        // the next assertion shows.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(activity, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        confirm(activity, R.string.file_save_permission_request);
        grant(activity);
        // Row 1 becomes the notification sound, the second broadcast of this test.
        assertSet(1, 1, 2);
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutPhoneAndMissingStorage() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Nothing listens at the stream's address: nothing may read it.
        TrackInfoTest.streamPlaylist(host.app, screen, "http://127.0.0.1:9/live");
        Activity activity = Launcher.open(host, screen);

        // The refusal toast names the kind through its string resource, here the alarm sound.
        choose(activity, 1, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With no phone type, the menu no longer offers the ringtone entry, as the next line
        // checks.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(TrackInfoTest.entry(activity, 0, ENTRIES[0]));
        // An item built with id 0 in group 1 is passed in directly, since the menu lacks the
        // entry, and the activity still answers with the Wi-Fi toast.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With external storage removed, choosing the notification sound on row 0 is refused with
        // a toast that names the kind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(activity, 0, 1);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        run();
        // None of the three refusals started SetRingtoneService or produced a broadcast.
        assertFalse(host.services.containsKey(SetRingtoneService.class));
        assertTrue(outcomes.isEmpty());
    }
}
