package com.valronex.anggacandracovermusikmp3;

/**
 * Shows the track-info dialog with only the item's title and description. Every looked-up field is
 * left blank.
 */
final class TrackInfoRunnable implements Runnable {
	final Audio586307 this$0;
	final AudioItem val$item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio586307.hideProgress(this$0);
		Audio586307.updateTrackInfoVisibility(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio586307.fillTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	TrackInfoRunnable(Audio586307 audio, AudioItem audioItem1) {
		this$0 = audio;
		val$item = audioItem1;
	}
}
