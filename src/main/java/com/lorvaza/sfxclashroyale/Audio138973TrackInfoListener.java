/*
 * Finishes a TrackInfo lookup for one item on Audio138973. onTrackInfo nulls loadTask and fills
 * the track info fields from the item and the result. It then clears pendingTrack and shows dialog
 * 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138973TrackInfoListener implements TrackInfoListener  { // Code generated for event callback inner classes.
	final Audio138973 owner;
	final AudioItem item;

	Audio138973TrackInfoListener(Audio138973 actasong, AudioItem audioitem) {
		owner = actasong;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.loadTask = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
