package com.lorvaza.sfxclashroyale;

final class Audio138965$16 implements TrackInfoListener {

	final Audio138965	this$0;
	final AudioItem		val$item;

	Audio138965$16(final Audio138965 audio, final AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		// The progress dialog is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audio138965.hideProgress(this$0);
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
		Audio138965.refreshTrackInfoView(this$0);
		// Set after the view is refreshed and before resetTrackInfo runs.
		this$0.showingTrackInfo = true;
		Audio138965.resetTrackInfo(this$0);
		this$0.showDialog(2);
	}
}
