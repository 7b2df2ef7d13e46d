/*
 * Shows the track-info dialog for one audio item using only its title and description, the same
 * result TrackDetailsCallback gives for null details.
 */
package com.valronex.anggacandracovermusikmp3;

final class TrackInfoRunnable implements Runnable {
    private final Audio586309 activity;
    private AudioItem item;

    TrackInfoRunnable(Audio586309 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {

        activity.removeDialog(Audio586309.GETTING_TRACK_INFO_DIALOG);
        // Clearing infoTask and gettingInfoItem before the dialog opens marks the lookup as
        // finished, and scroll offset 0 opens the dialog at its top.
        activity.infoTask = null;
        activity.gettingInfoItem = null;
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio586309.TRACK_INFO_DIALOG);
    }
}
