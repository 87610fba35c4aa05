/*
 * Fills the activity's track-info fields when info arrives for one item, then refreshes the view
 * and shows the info dialog. The title and description always come from the item. Artist, album
 * and year come from the loaded info, or are left blank when that info is null. The Shoutcast
 * field is always blanked, and the loading dialog is closed before anything else.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio137666 activity;
	final AudioItem item;
	
	TrackInfoLoadedListener(final Audio137666 activity,
							final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
				// Loading dialog
				activity.removeDialog(3);
				
				// Tries to clear any existing track info.
				activity.resetTrackInfo();
				
				activity.trackInfoTitle = item.title;
				if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
				} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
					
				}
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				activity.updateTrackInfoText();
				
				activity.showingTrackInfo = true;
				activity.updateTrackInfoView();
				// Info dialog
				activity.showDialog(2);
	}
}
