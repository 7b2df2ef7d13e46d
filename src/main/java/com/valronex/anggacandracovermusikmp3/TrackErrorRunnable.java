package com.valronex.anggacandracovermusikmp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast.
 */
final class TrackErrorRunnable implements Runnable {
    private final Audio586309 Audio586309;

    TrackErrorRunnable(Audio586309 audio586309) {
        this.Audio586309 = audio586309;
    }

    @Override
    public final void run() {

        Audio586309.removeDialog(3);
        Toast.makeText(Audio586309, R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG).show();
    }
}
