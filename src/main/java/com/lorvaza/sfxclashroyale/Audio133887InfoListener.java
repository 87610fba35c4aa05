/*
 * Callback that fills the owner's track fields from fetched info for the item and opens dialog 2.
 * A null info still opens the dialog, with blank artist, album and year and the item's own title
 * and description.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133887InfoListener implements TrackInfoListener {
	final Audio133887 owner;
	final AudioItem item;
	
	Audio133887InfoListener(Audio133887 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Removes dialog 3 before showing dialog 2. The track fields are filled before
	 * the scroll position is reset.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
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
