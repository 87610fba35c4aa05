package com.lorvaza.sfxclashroyale;

/**
 * Shows only the item's title and description. Unlike the listener, the pending item is cleared
 * before the fields are assigned.
 */
final class Audio505732ShowInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio505732 audio;

	Audio505732ShowInfoRunnable(
			final Audio505732 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;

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
