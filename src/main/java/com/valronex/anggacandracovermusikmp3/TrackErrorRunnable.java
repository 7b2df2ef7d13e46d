/*
 * Closes the track-info progress dialog and shows a long toast that the info could not be got,
 * without clearing infoTask or gettingInfoItem.
 */
package com.valronex.anggacandracovermusikmp3;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    private final Audio586309 activity;

    TrackErrorRunnable(Audio586309 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {

        activity.removeDialog(Audio586309.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG).show();
    }
}
