/*
 * Fallback for Audio138973 that opens dialog 2 from the item alone. It nulls loadTask and
 * pendingTrack, copies title and description, blanks artist, album, year and shoutcast, and sets
 * trackInfoShowing.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138973ShowInfoRunnable implements Runnable { // Code generated for event callback inner classes.
	final Audio138973 owner;
	final AudioItem item;

	Audio138973ShowInfoRunnable(Audio138973 actasong, AudioItem audioitem) {
		owner = actasong;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.loadTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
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
