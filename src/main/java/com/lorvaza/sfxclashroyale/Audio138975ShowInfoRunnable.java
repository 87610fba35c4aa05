/*
 * Fallback for Audio138975 with no lookup result. run removes dialog 3 and nulls trackInfoTask and
 * pendingTrackItem first. It then writes the item's title and description, resets the scroll
 * offset, sets showingTrackInfo and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows dialog 2 with only the item's title and description. The fields that come from fetched
 * track info are cleared.
 */
final class Audio138975ShowInfoRunnable implements Runnable {
	Audio138975ShowInfoRunnable(Audio138975 audio138975, AudioItem item) {
		audio = audio138975;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Cleared before the fields are written, whereas the listener clears it last.
		audio.pendingTrackItem = null;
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

	final Audio138975 audio;
	final AudioItem item;

}
