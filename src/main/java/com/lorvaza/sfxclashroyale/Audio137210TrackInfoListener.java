package com.lorvaza.sfxclashroyale;

/**
 * Listener for the info of a track
 */
final class Audio137210TrackInfoListener implements TrackInfoListener {
	/**
	 * owning activity
	 */
	final Audio137210 owner;

	/**
	 * the track the info is for
	 */
	final AudioItem item;

	/**
	 * Constructor for the owning activity and the track
	 * @param owner
	 * @param item
	 */
	Audio137210TrackInfoListener(final Audio137210 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills the owner's track fields from the info and shows the info dialog
	 * 
	 * @param info
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown, in the same order as the empty-info
		// runnable and the error runnable.
		this.owner.removeDialog(3);
		owner.activeTask = null;
		this.owner.trackTitle = this.item.title;
		// A null info still shows the dialog, with empty artist, album and year instead of nulls.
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
		owner.trackDescription = this.item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		this.owner.showDialog(2);
	}
	

}
