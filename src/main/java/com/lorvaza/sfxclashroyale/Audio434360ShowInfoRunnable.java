/*
 * Shows an Audio434360 item's track info without a lookup result. Dialog 3 is removed and infoTask
 * and pendingItem are nulled. The shared fields take the item's title and description with the
 * rest blank, and dialog 2 opens.
 */
package com.lorvaza.sfxclashroyale;

final class Audio434360ShowInfoRunnable implements Runnable {
	final Audio434360 audio;
	final AudioItem item;
	
	Audio434360ShowInfoRunnable(Audio434360 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
