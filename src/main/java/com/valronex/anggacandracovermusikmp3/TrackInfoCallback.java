package com.valronex.anggacandracovermusikmp3;

/**
 * Passes track info for one audio item on to Audio586309, and keeps the stream url for statuses -3
 * and -1.
 */
final class TrackInfoCallback implements RemoteMetadataTask.TrackCallback {
    private final Audio586309 activity;
    private AudioItem item;

    TrackInfoCallback(Audio586309 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastStats stats) {
        activity.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String url, int status) {

        switch (status) {

            // Both statuses store the text; any other status is ignored.
            case -3:
            case -1:
                activity.lastBadUrl = url;
        }
    }
}
