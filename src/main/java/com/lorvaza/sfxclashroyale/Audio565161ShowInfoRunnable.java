/*
 * Runnable for Audio565161 that replaces dialog 3 with dialog 2, taking the title and description
 * from the held item and blanking artist, album, year and shoutcast.
 */
package com.lorvaza.sfxclashroyale;

final class Audio565161ShowInfoRunnable implements Runnable {
	final com.lorvaza.sfxclashroyale.Audio565161 owner;
	final AudioItem item;

	Audio565161ShowInfoRunnable(com.lorvaza.sfxclashroyale.Audio565161 arg1, final AudioItem item) {
		this.owner = arg1;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description, all looked-up fields cleared.
	 * Here the pending item is cleared before the fields are set.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfo = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// The scroll offset goes back to 0 so a prior track does not leave the view scrolled.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
