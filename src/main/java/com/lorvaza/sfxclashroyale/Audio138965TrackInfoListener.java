package com.lorvaza.sfxclashroyale;

final class Audio138965TrackInfoListener implements TrackInfoListener {

	final Audio138965	this$0;
	final AudioItem		val$item;

	Audio138965TrackInfoListener(final Audio138965 audio, final AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		// The progress dialog is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.infoLoadTask = null;
		this$0.trackInfoTitle = val$item.title;
		// A null result clears artist, album and year so values from a previously shown item do
		// not remain.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		// Set after the scroll reset and before the pending item is cleared.
		this$0.showingTrackInfo = true;
		this$0.pendingInfoItem = null;
		this$0.showDialog(2);
	}
}
