/*
 * Shows dialog 2 using only the AudioItem's title and description. It first removes dialog 3,
 * clears the pending task and item, blanks the other track-info fields and resets the scroll
 * position.
 */
package com.lorvaza.sfxclashroyale;

final class ShowTrackInfoFallbackRunnable implements Runnable {
	final Audio505735 audio;
	final AudioItem item;
	
	ShowTrackInfoFallbackRunnable(Audio505735 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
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
