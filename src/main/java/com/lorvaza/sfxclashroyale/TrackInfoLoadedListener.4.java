package com.lorvaza.sfxclashroyale;

/**
 * Listener called when we've loaded information about a track
 * 
 */
final class TrackInfoLoadedListener implements
com.lorvaza.sfxclashroyale.TrackInfoListener {

	/** A reference to the audio finisher activity */
	final Audio137209 activity;

	/** Item for which we need information */
	private final AudioItem item;

	/** Constructor */
	TrackInfoLoadedListener(final Audio137209 audioFinisher,
			final AudioItem audioItem) {
		activity = audioFinisher;
		item = audioItem;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {			
		// Done
		activity.removeDialog(3);
		activity.removeOldDialog();
			
		activity.trackTitle = item.title;
		
		// With no track info, artist, album and year become empty strings, so no null reaches the
		// display.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = activity.trackAlbum = activity.trackYear =
				"";
		}
		
		// Always cleared here, whatever trackInfo holds.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;	

		// Show proper image
		activity.showTrackImage();
		
		// Now showing track information
		activity.showingTrackInfo = true; 
		
		// Called after the track fields are set and just before showDialog(2).
		activity.loadPersistedDialog();

		// Show track info
		activity.showDialog(2);				
	}
}
