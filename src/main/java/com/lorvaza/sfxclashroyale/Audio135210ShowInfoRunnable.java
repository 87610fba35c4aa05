/*
 * Shows an item's own title and description without a lookup: closes dialog 3, clears the pending
 * task and item, blanks the remaining track fields, then opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio135210ShowInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio135210 activity;
	Audio135210ShowInfoRunnable(Audio135210 activity, AudioItem item) {this.activity = activity; this.item = item;}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingTrackItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// Scroll position restarts at the top for each item shown.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
