/*
 * Fills Audio586309's track-info fields from the details received for one audio item, then swaps
 * the progress dialog for the track-info dialog by writing straight into the activity's fields.
 */
package com.valronex.anggacandracovermusikmp3;

final class TrackDetailsCallback implements TrackDetailsListener {
    private final Audio586309 activity;
    private AudioItem item;

    TrackDetailsCallback(Audio586309 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDetails(TrackDetails trackDetails) {
        activity.removeDialog(Audio586309.GETTING_TRACK_INFO_DIALOG);
        activity.infoTask = null;

        activity.trackInfoTitle = this.item.title;
        // Null details still open the dialog, with artist, album and year set to empty strings,
        // while title and description always come from the item.
        if (trackDetails != null) {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;

        activity.gettingInfoItem = null;
        activity.showDialog(Audio586309.TRACK_INFO_DIALOG);
    }
}
