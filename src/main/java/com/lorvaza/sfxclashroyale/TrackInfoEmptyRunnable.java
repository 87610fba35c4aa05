package com.lorvaza.sfxclashroyale;

/**
 * Shows the item with no track details; pendingItem is cleared before the fields are set.
 */
final class TrackInfoEmptyRunnable implements Runnable {
	final Audio135212 owner;
	final AudioItem item;

	TrackInfoEmptyRunnable(Audio135212 audio, AudioItem item_) {
		owner = audio;
		item = item_;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
