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
		// Shows the same result as a null TrackInfo in TrackInfoLoadedListener, but clears
		// pendingItem before the fields are set.
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
