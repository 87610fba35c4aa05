/*
 * Posted task that shows the owner's track-info dialog for an item without lookup data. Dialog 3
 * is removed, the pending task and item are dropped, the item's title and description are copied,
 * and dialog 2 opens at scroll offset 0.
 */
package com.lorvaza.sfxclashroyale;

final class Audio135226ShowInfoRunnable implements Runnable {
	final Audio135226 owner;
	final AudioItem item;

	Audio135226ShowInfoRunnable(Audio135226 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
		{
			owner.removeDialog(3);
			owner.pendingTask = null;
			// Cleared before trackInfoShowing is set.
			owner.pendingItem = null;
			owner.trackInfoTitle = item.title;
			// Same blank result as a null lookup, with only the item's title and description kept.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.trackInfoShowing = true;
			owner.showDialog(2);
		}
}
