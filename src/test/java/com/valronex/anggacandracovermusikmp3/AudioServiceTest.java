/*
 * Drives one screen's menu through each repeat mode and then shuffle, checking what AudioService
 * does when a track runs out. Each case taps a row, advances the clock past the 1.5 s tone and
 * inspects the service. The shuffle case samples the playlist every 100 ms until playback stops.
 */
package com.valronex.anggacandracovermusikmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * AudioService's rules at the end of a track, with the modes set from the screen's options menu.
 * The bundled tones last 1.5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void endOfTrackFollowsRepeatAndShuffleModes() throws Exception {
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        Activity activity = Launcher.open(host, "Audio586290");

        // Repeat off: the last track ends and playback stops.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        // Row 2 is the last of the three rows. 1600 ms is just past the 1.5 s tone, so the track
        // has ended.
        PlaybackTest.tap(host, activity, 2);
        PlaybackTest.advance(host, 1600);
        assertTrue(service.isStopped());

        // One track: the track that ended plays again from its start.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        PlaybackTest.tap(host, activity, 1);
        PlaybackTest.advance(host, 1600);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // A position under 500 ms shows the same track restarted rather than carrying on.
        assertTrue(service.getCurrentPosition() < 500);

        // All tracks: the last track ends and the first plays.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        PlaybackTest.tap(host, activity, 2);
        PlaybackTest.advance(host, 1600);
        assertTrue(service.isPlaying());
        // The first track's text shows the list wrapped from the last row to the first.
        assertEquals("Tone A4", service.getNowPlayingText());

        // Shuffle, repeat off: switched on while the last row plays, the shuffled order starts
        // there and visits every track once before playback stops.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        PlaybackTest.tap(host, activity, 2);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        Playlist list = service.getPlaylist();
        List<Integer> played = new ArrayList<Integer>();
        // At most 100 steps of 100 ms, ten seconds of clock, bound the loop in case playback never
        // stops.
        for (int step = 0; step < 100 && !service.isStopped(); step++) {
            int index = list.getCurrentIndex();
            // An index is recorded only when it differs from the last one recorded, so a track
            // appears once per stretch it plays.
            if (played.isEmpty() || played.get(played.size() - 1) != index) {
                played.add(index);
            }
            PlaybackTest.advance(host, 100);
        }
        assertTrue(service.isStopped());
        assertEquals(3, played.size());
        // The shuffled order starts at row 2, where shuffle was switched on.
        assertEquals(2, (int) played.get(0));
        assertNotEquals(played.get(1), played.get(2));
        // Walking the list's own order back from where playback stopped retraces it.
        assertEquals((int) played.get(2), list.getCurrentIndex());
        list.movePrevious();
        assertEquals((int) played.get(1), list.getCurrentIndex());
        list.movePrevious();
        assertEquals(2, list.getCurrentIndex());
    }
}
