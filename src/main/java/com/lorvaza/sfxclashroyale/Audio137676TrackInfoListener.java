/*
 * Delivers a TrackInfo lookup for one item to Audio137676. It copies the item's title and
 * description and the result's artist, album and year into the owner's fields, then shows dialog
 * 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio137676TrackInfoListener implements TrackInfoListener {

	final Audio137676 owner;
	final AudioItem ai;
	
	Audio137676TrackInfoListener(Audio137676 audio137676, AudioItem audioitem) {
		owner = audio137676;
		ai = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti1) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = ai.title;
		// A null result puts empty strings in place of the three looked-up fields.
		if (ti1 != null) {
			owner.trackInfoArtist = ti1.artist;
			owner.trackInfoAlbum = ti1.album;
			owner.trackInfoYear = ti1.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = ai.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
