/*
 * Passes the result of a remote track lookup for one AudioItem back to the Audio586307 screen that
 * asked for it. A successful lookup goes to showTrackInfo together with the item. Some failures
 * store their url in the screen's lastBadUrl field.
 */
package com.valronex.anggacandracovermusikmp3;

/**
 * Receives remote track stats for one item and passes them to the owning screen.
 */
final class Audio586307TrackInfoCallback implements RemoteMetadataTask.TrackCallback {
	/**
	 * Read by both callbacks. Final and set only by the constructor, so each callback object
	 * serves exactly one screen and one item.
	 */
	final Audio586307 activity;
	final AudioItem item;

	@Override
	public final void onTrackLoaded(ShoutcastStats shoutcastStats) {
		activity.showTrackInfo(item, shoutcastStats);
	}

	@Override
	public final void onError(String url, int errorLevel) {
		// Only error levels -3 and -1 keep the url in lastBadUrl. Other errors are dropped.
		if (errorLevel == -3 || errorLevel == -1) {
			activity.lastBadUrl = url;
		}
	}

	Audio586307TrackInfoCallback(Audio586307 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
