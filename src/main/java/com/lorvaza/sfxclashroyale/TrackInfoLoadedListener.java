/*
 * Fills the owner's track fields for one item from fetched track details, using empty strings when
 * none arrived, then shows dialog 2 in place of dialog 3.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio135212 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio135212 audio, AudioItem item_) {
		owner = audio;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackTitle = item.title;
		// A null result still opens the details dialog, with only the item's title and description
		// filled.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
