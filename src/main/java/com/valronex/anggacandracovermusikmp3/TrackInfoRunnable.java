package com.valronex.anggacandracovermusikmp3;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blanked, so no earlier values remain.
 */
final class TrackInfoRunnable implements Runnable {
    private final Audio586309 Audio586309;
    private AudioItem audioItem;

    TrackInfoRunnable(Audio586309 audio586309, AudioItem audioItem) {
        this.Audio586309 = audio586309;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {

        Audio586309.removeDialog(3);
        Audio586309.infoTask = null;
        Audio586309.gettingInfoItem = null;
        Audio586309.trackInfoTitle = this.audioItem.title;
        Audio586309.trackInfoArtist = "";
        Audio586309.trackInfoAlbum = "";
        Audio586309.trackInfoYear = "";
        Audio586309.trackInfoShoutcast = "";
        Audio586309.trackInfoDescription = this.audioItem.description;
        Audio586309.trackInfoScrollY = 0;
        Audio586309.showingTrackInfo = true;
        Audio586309.showDialog(2);
    }
}
