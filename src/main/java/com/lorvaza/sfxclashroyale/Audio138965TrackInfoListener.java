/*
 * Completes a TrackInfo lookup for one item on Audio138965. onTrackInfo nulls infoLoadTask and
 * copies title and description from the item and artist, album and year from the result. It then
 * clears pendingInfoItem and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138965TrackInfoListener implements TrackInfoListener {

	final Audio138965	owner;
	final AudioItem		item;

	Audio138965TrackInfoListener(final Audio138965 audio, final AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		// The progress dialog is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.infoLoadTask = null;
		owner.trackInfoTitle = item.title;
		// A null result clears artist, album and year so values from a previously shown item do
		// not remain.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is emptied on every call, with or without a result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set after the scroll reset and before the pending item is cleared.
		owner.showingTrackInfo = true;
		owner.pendingInfoItem = null;
		owner.showDialog(2);
	}
}
