/*
 * TrackInfoListener bound to one AudioItem that writes a lookup result into Audio565161's track
 * fields and switches the owner from dialog 3 to dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio565161TrackInfoListener implements TrackInfoListener {
	final com.lorvaza.sfxclashroyale.Audio565161 owner;
	final AudioItem item;

	Audio565161TrackInfoListener(com.lorvaza.sfxclashroyale.Audio565161 arg1, final AudioItem item) {
		this.owner = arg1;
		this.item = item;
	}

	/**
	 * Replaces dialog 3 with dialog 2. A null trackInfo leaves artist, album and year empty, while
	 * title and description still come from the item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		// The task reference is cleared straight after the dialog is closed.
		owner.trackInfoTask = null;
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Shoutcast is never taken from TrackInfo, so it is blanked on both branches.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// pendingTrackInfo is cleared only after all fields are written, right before dialog 2 is
		// shown.
		owner.pendingTrackInfo = null;
		owner.showDialog(2);
	}
}
