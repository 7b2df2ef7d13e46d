package com.valronex.anggacandracovermusikmp3;

/**
 * Fills the track info fields from fetched details for one audio item and shows dialog 2 after
 * removing dialog 3.
 */
final class TrackDetailsCallback implements TrackDetailsListener {
    private final Audio586309 Audio586309;
    private AudioItem audioItem;

    TrackDetailsCallback(Audio586309 audio586309, AudioItem audioItem) {
        this.Audio586309 = audio586309;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDetails(TrackDetails trackDetails) {
        Audio586309.removeDialog(3);
        Audio586309.infoTask = null;

        Audio586309.trackInfoTitle = this.audioItem.title;
        // Without details the fields are blanked, so values from a previous track are not shown.
        if (trackDetails != null) {
            Audio586309.trackInfoArtist = trackDetails.artist;
            Audio586309.trackInfoAlbum = trackDetails.album;
            Audio586309.trackInfoYear = trackDetails.year;
        } else {
            Audio586309.trackInfoArtist = "";
            Audio586309.trackInfoAlbum = "";
            Audio586309.trackInfoYear = "";
        }
        Audio586309.trackInfoShoutcast = "";
        Audio586309.trackInfoDescription = this.audioItem.description;
        Audio586309.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog is shown.
        Audio586309.showingTrackInfo = true;

        Audio586309.gettingInfoItem = null;
        Audio586309.showDialog(2);
    }
}
