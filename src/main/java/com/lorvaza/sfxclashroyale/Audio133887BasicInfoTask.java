/*
 * Runnable that closes dialog 3, clears the owner's pending lookup and opens track-info dialog 2
 * using only the item's title and description.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133887BasicInfoTask implements Runnable {
	final Audio133887 owner;
	final AudioItem item;
	
	Audio133887BasicInfoTask(Audio133887 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		// Fields with no source here are blanked so values from an earlier track do not show.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
