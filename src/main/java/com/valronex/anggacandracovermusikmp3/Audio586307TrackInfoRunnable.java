/*
 * Ends a pending track-info lookup on the screen and opens the track-info dialog filled from the
 * item alone. It removes the progress dialog and clears infoTask and gettingInfoItem. It then
 * overwrites every trackInfo field before showDialog, so no value from an earlier track is left
 * behind.
 */
package com.valronex.anggacandracovermusikmp3;

/**
 * Shows the track-info dialog with only the item's title and description. Every looked-up field is
 * left blank.
 */
final class Audio586307TrackInfoRunnable implements Runnable {
	final Audio586307 activity;
	final AudioItem item;

	@Override
	public final void run() {
		activity.removeDialog(Audio586307.GETTING_TRACK_INFO_DIALOG);
		// Both references are cleared before the result dialog opens, so the screen no longer
		// holds a lookup in progress for this item.
		activity.infoTask = null;
		activity.gettingInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Set before showDialog, so the flag already holds when the dialog is created.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio586307.TRACK_INFO_DIALOG);
	}

	Audio586307TrackInfoRunnable(Audio586307 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
