package com.lorvaza.sfxclashroyale;

/**
 * Listener for the track info download of an {@link AudioItem}.
 */
final class Audio137210TrackListener implements
		StreamInfoTask2.DownloadListener {
	/**
	 * owning activity
	 */
	final Audio137210 owner;
	
	/**
	 * the track the info is for
	 */
	final AudioItem item;

	/**
	 * Constructor
	 * 
	 * @param owner
	 *            owning activity
	 * @param item
	 *            the track the info is for
	 */
	Audio137210TrackListener(
			final Audio137210 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Passes the downloaded info on to the owner.
	 * 
	 * @param item
	 *            downloaded info
	 */
	@Override
	public final void onTrackInfo(
			final TrackInfo2 item) {
		// The track this listener was made for is passed on together with the downloaded info.
		owner.showTrackInfo(this.item, item);

	}

	/**
	 * Remembers the failed response for codes -1 and -3.
	 * 
	 * @param trackId
	 *            failed response
	 * @param responseCode
	 *            response code
	 */
	@Override
	public final void onError(
			final String trackId,
			final int responseCode) {

		// Only -1 and -3 are recorded. Other codes leave lastBadHtml unchanged, so it keeps the id
		// from the last such failure.
		switch (responseCode) {
			case -1:
				owner.lastBadHtml = trackId;
			
			break;
			case -3:
				owner.lastBadHtml = trackId;

				break;
			default:
		}
	}
}
