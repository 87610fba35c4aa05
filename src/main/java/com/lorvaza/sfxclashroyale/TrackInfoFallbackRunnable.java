package com.lorvaza.sfxclashroyale;

/**
 * Does the same work as TrackInfoLoadListener with a null TrackInfo, except that the pending item
 * is cleared before the fields are set.
 */
final class TrackInfoFallbackRunnable implements Runnable {

	final Audio133222 activity;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(final Audio133222 activity, 
		                      final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle       = item.title;
		activity.trackInfoArtist      = "";
		activity.trackInfoAlbum       = "";
		activity.trackInfoYear        = "";
		activity.trackInfoShoutcast   = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
