package com.lorvaza.sfxclashroyale;

/**
 * Shows the info dialog with only the track's own title and description
 */
final class Audio137210ShowEmptyInfoRunnable implements Runnable {

	/**
	 * owning activity
	 */
	final Audio137210 owner;

	/**
	 * the track shown
	 */
	final AudioItem item;

	/**
	 * Constructor for the owning activity and the track
	 * 
	 * @param owner
	 *            owning activity
	 * @param item
	 */
	Audio137210ShowEmptyInfoRunnable(
			final Audio137210 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills the owner's track fields and shows the info dialog
	 */

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		owner.activeTask = null;
		// These are the same steps as the info listener with null info, except pendingTrackItem is cleared
		// before the fields are set, not after infoScrollY is reset.
		owner.pendingTrackItem = null;
		this.owner.trackTitle = this.item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = this.item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
