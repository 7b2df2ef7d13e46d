/*
 * Error path of a track-info lookup, packaged as a Runnable. It drops the waiting dialog and shows
 * a long toast.
 */
package com.valronex.anggacandracovermusikmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio586307 activity;

	@Override
	public final void run() {
		activity.removeDialog(Audio586307.GETTING_TRACK_INFO_DIALOG);
		// The activity serves as the toast's context.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	TrackInfoErrorRunnable(Audio586307 activity) {
		this.activity = activity;
	}
}
