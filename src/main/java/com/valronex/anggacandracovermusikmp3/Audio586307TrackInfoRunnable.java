package com.valronex.anggacandracovermusikmp3;

/**
 * Shows the track-info dialog with only the item's title and description. Every looked-up field is
 * left blank.
 */
final class Audio586307TrackInfoRunnable implements Runnable {
	final Audio586307 this$0;
	final AudioItem val$item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.gettingInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio586307TrackInfoRunnable(Audio586307 audio, AudioItem audioItem1) {
		this$0 = audio;
		val$item = audioItem1;
	}
}
