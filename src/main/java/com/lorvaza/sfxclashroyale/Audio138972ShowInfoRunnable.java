/*
 * Fallback for Audio138972 that shows dialog 2 without lookup data. run removes dialog 3 and nulls
 * currentTask and pendingItem before writing the track fields. It then sets showingTrackInfo and
 * opens the dialog.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138972ShowInfoRunnable implements Runnable {
	final Audio138972 activity;
	final AudioItem item;
	
	Audio138972ShowInfoRunnable(Audio138972 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Shows dialog 2 with just the item's title and description; artist, album, year and shoutcast
	 * are blank.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// The scroll offset is reset to 0 for each item.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
