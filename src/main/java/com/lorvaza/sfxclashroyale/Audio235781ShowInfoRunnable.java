/*
 * Opens the track info dialog for an Audio235781 item without using a lookup result. It nulls
 * trackInfoTask and pendingTrackInfoItem so no request reference remains. It then fills the shared
 * trackInfo fields from the item alone and calls showDialog(2).
 */
package com.lorvaza.sfxclashroyale;

final class Audio235781ShowInfoRunnable implements Runnable {
	
	final Audio235781 owner;
	final AudioItem item;
	
	Audio235781ShowInfoRunnable(Audio235781 audio235781, AudioItem audioitem) {
		owner = audio235781;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This shows the same dialog as a track info result with no details: only the item's title
		// and description, all other fields blank.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
