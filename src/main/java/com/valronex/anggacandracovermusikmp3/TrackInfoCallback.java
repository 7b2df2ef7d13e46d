package com.valronex.anggacandracovermusikmp3;

/**
 * Passes track info for one audio item on to Audio586309, and keeps the error text for statuses -3
 * and -1.
 */
final class TrackInfoCallback implements RemoteMetadataTask.TrackCallback {
    private final Audio586309 Audio586309;
    private AudioItem audioItem;

    TrackInfoCallback(Audio586309 audio586309, AudioItem audioItem) {
        this.Audio586309 = audio586309;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackLoaded(ShoutcastStats trackInfo) {
        Audio586309.showTrackInfo(this.audioItem, trackInfo);
    }

    @Override
    public final void onError(String shoutcast, int status) {

        switch (status) {

            // Both statuses store the text; any other status is ignored.
            case -3:
            case -1:
                Audio586309.lastBadHtml = shoutcast;
        }
    }
}
