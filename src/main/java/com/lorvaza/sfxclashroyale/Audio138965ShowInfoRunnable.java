/*
 * No-data path for Audio138965: run removes dialog 3, nulls infoLoadTask and pendingInfoItem,
 * takes title and description from the item, blanks the remaining track info fields, resets the
 * scroll offset and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138965ShowInfoRunnable implements Runnable {

	final Audio138965	owner;
	final AudioItem		item;

	Audio138965ShowInfoRunnable(final Audio138965 audio, final AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoLoadTask = null;
		// Reset runs before the fields are filled here, unlike the listener path, which resets
		// after refreshing.
		owner.pendingInfoItem = null;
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
