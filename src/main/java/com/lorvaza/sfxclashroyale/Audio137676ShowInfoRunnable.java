/*
 * Fallback that opens dialog 2 for an item without any looked-up data. run clears the owner's task
 * and pending item, fills title and description from the item, blanks artist, album, year and
 * shoutcast, and resets the scroll offset.
 */
package com.lorvaza.sfxclashroyale;

final class Audio137676ShowInfoRunnable implements Runnable {

	final Audio137676 owner;
	final AudioItem ai;
	
	Audio137676ShowInfoRunnable(Audio137676 audio137676, AudioItem audioitem) {
		owner = audio137676;
		ai = audioitem;
	}

	@Override
	public final void run() {
		// This is the same as the TrackInfoListener path with no info. Here the pending item is
		// cleared before the fields are filled rather than after.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = ai.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = ai.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
