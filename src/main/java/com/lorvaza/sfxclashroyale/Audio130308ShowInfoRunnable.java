/*
 * Runnable bound to one activity and one item; when run it closes dialog 3, drops the activity's
 * pending task and item, and fills the activity's track fields for dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio130308ShowInfoRunnable implements Runnable {
	final Audio130308 owner;
	final AudioItem item;
	
	Audio130308ShowInfoRunnable(Audio130308 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	/**
	 * Shows dialog 2 with only the item's title and description. Every other track field is
	 * cleared to empty.
	 */
	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Scroll offset reset so the dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
