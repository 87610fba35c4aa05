/*
 * Finishes a TrackInfo lookup for one Audio235781 item. It clears trackInfoTask and
 * pendingTrackInfoItem. It writes the title and description from the item, and the other details
 * from the result, into the shared fields, then opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio235781TrackInfoListener implements TrackInfoListener {
	
	final Audio235781 owner;
	final AudioItem item;
	
	Audio235781TrackInfoListener(Audio235781 audio235781, AudioItem audioitem) {
		owner = audio235781;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo still opens the dialog, with the item's title and description and
			// blank artist, album and year.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is blanked on both branches.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position restarts at zero for the new item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
