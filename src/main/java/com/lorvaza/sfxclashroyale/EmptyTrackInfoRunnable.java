package com.lorvaza.sfxclashroyale;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio136465 audio;
	final AudioItem item;

	EmptyTrackInfoRunnable(final Audio136465 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the same result as a null TrackInfo in TrackInfoLoadedListener, but calls
		// hideTrackInfoState() before the fields are set.
		audio.removeDialog(3);
		audio.stopRefreshSpinner();
		audio.hideTrackInfoState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
