package com.lorvaza.sfxclashroyale;

final class Audio565161TrackInfoListener implements TrackInfoListener {
	final com.lorvaza.sfxclashroyale.Audio565161 this$0;
	final AudioItem val$item;

	Audio565161TrackInfoListener(com.lorvaza.sfxclashroyale.Audio565161 arg1, final AudioItem val$item) {
		this.this$0 = arg1;
		this.val$item = val$item;
	}

	/**
	 * Replaces dialog 3 with dialog 2. A null trackInfo leaves artist, album and year empty, while
	 * title and description still come from the item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackInfo = null;
		this$0.showDialog(2);
	}
}
