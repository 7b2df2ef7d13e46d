/*
 * Finishes a track-info lookup for one list item. It closes the waiting dialog and copies the
 * item's title and description, plus any artist, album and year found, into the activity's
 * trackInfo fields. It then clears the lookup state and opens the track-info dialog.
 */
package com.valronex.anggacandracovermusikmp3;

/**
 * Fills the track-info fields for one item from the looked-up details, then removes dialog 3 and
 * shows dialog 2.
 */
final class TrackDetailsHandler implements TrackDetailsListener {
	final Audio586307 activity;
	final AudioItem item;

	@Override
	public final void onDetails(TrackDetails trackDetails) {
		// The waiting dialog is removed first, so it is gone before the info dialog opens.
		activity.removeDialog(Audio586307.GETTING_TRACK_INFO_DIALOG);
		// Drops the activity's reference to the finished lookup task.
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		// Null details still open the dialog, with artist, album and year blank. Title and
		// description always come from the item.
		if (trackDetails != null) {
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This path never has a Shoutcast value, so the field is blanked rather than left holding
		// an earlier dialog's value.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset so the dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// showingTrackInfo is set and gettingInfoItem cleared before showDialog, so both already
		// match the open dialog.
		activity.gettingInfoItem = null;
		activity.showDialog(Audio586307.TRACK_INFO_DIALOG);
	}

	TrackDetailsHandler(Audio586307 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
