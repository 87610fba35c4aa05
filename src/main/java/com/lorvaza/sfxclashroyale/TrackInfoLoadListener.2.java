/*
 * Fills in the activity's track-info fields once a TrackInfo load finishes. Title and description
 * come from the AudioItem, while artist, album and year come from the result, or are empty strings
 * when it is null. It then builds the labels, runs the iTunes prompt check and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoLoadListener implements TrackInfoListener {
	
	final Audio133222 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(final Audio133222 activity, 
				          final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is closed and the refresh action hidden before the track-info dialog replaces
		// them.
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum  = trackInfo.album;
			activity.trackInfoYear   = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum  = "";
			activity.trackInfoYear   = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.createTrackInfoLabels();
		activity.showingTrackInfo = true;
		activity.checkIntermittentITunesPrompt();
		activity.showDialog(2);
	}
}
