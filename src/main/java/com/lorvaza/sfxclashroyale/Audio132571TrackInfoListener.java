/*
 * Receives one item's TrackInfo and copies it into the activity's trackInfo fields, taking title
 * and description from the item, then shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio132571TrackInfoListener implements com.lorvaza.sfxclashroyale.TrackInfoListener {
	
	Audio132571TrackInfoListener(Audio132571 audio132571, AudioItem audioItem) {
		owner = audio132571;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		// Clearing trackInfoTask here and pendingTrackItem below marks the lookup as finished.
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from a previously shown track
		// never carry over.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blank on this path whatever the result holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Scroll offset starts at 0 for each new item.
		owner.trackInfoScrollY = 0;
		// Flag and fields are set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
	final Audio132571 owner;
	final AudioItem item;
}
