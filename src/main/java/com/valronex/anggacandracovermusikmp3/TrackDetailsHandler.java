package com.valronex.anggacandracovermusikmp3;

/**
 * Fills the track-info fields for one item from the looked-up details, then removes dialog 3 and
 * shows dialog 2.
 */
final class TrackDetailsHandler implements TrackDetailsListener {
	final Audio586307 this$0;
	final AudioItem val$item;

	@Override
	public final void onDetails(TrackDetails trackDetails) {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = val$item.title;
		// Null details still open the dialog, with artist, album and year blank. Title and
		// description always come from the item.
		if (trackDetails != null) {
			this$0.trackInfoArtist = trackDetails.artist;
			this$0.trackInfoAlbum = trackDetails.album;
			this$0.trackInfoYear = trackDetails.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.gettingInfoItem = null;
		this$0.showDialog(2);
	}

	TrackDetailsHandler(Audio586307 audio, AudioItem audioItem1) {
		this$0 = audio;
		val$item = audioItem1;
	}
}
