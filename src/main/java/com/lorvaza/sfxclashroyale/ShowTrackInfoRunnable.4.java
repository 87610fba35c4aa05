package com.lorvaza.sfxclashroyale;

/**
 * {@link Runnable} to display track information on main thread
 * 
 */
final class ShowTrackInfoRunnable implements Runnable {
	/** Reference to list item */
	private final AudioItem item;

	/**
	 * A reference to the audio finisher activity.
	 */
	final com.lorvaza.sfxclashroyale.Audio137209 activity;

	/** Constructor */
	ShowTrackInfoRunnable(final com.lorvaza.sfxclashroyale.Audio137209 audioFinisher,
			final com.lorvaza.sfxclashroyale.AudioItem audioItem) {
		activity = audioFinisher;
		item = audioItem;
	}

	/**
	 * Touches dialogs and activity fields, so it must run on the main thread.
	 */
	@Override
	public final void run() {
		// Done
		activity.removeDialog(3);
		activity.removeOldDialog();
		// Here the persisted dialog is loaded before the track fields are set, unlike
		// TrackInfoLoadedListener.
		activity.loadPersistedDialog();
			
		activity.trackTitle = item.title;
		// Only the title and description come from the item; all other metadata is shown blank.
		activity.trackArtist = activity.trackAlbum = activity.trackYear = activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		// Show proper image
		activity.showTrackImage();
		
		// Now showing track information
		activity.showingTrackInfo = true; 
		
		// Show track info
		activity.showDialog(2);			
	}

};
