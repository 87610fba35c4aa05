/*
 * Runnable that binds one activity and one item and, when run, closes dialog 3, clears
 * trackInfoTask and pendingTrackItem, and fills the trackInfo fields for dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio132571ShowInfoRunnable implements Runnable {
	
	Audio132571ShowInfoRunnable(Audio132571 audio132571, AudioItem audioItem) {
		owner = audio132571;
		item = audioItem;
	}

	/**
	 * Used when no track info is available. Only title and description come from the item, and the
	 * other fields are blank.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Scroll offset returns to 0 so the dialog starts at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio132571 owner;
	final AudioItem item;
}
