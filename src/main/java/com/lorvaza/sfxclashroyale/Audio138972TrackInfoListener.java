/*
 * Finishes a TrackInfo lookup for Audio138972. onTrackInfo nulls currentTask and writes the item's
 * title and description and the result's artist, album and year into the track fields. It then
 * clears pendingItem and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138972TrackInfoListener implements TrackInfoListener {
	final Audio138972 activity;
	final AudioItem item;
	
	Audio138972TrackInfoListener(Audio138972 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.trackTitle = item.title;
		
		// A null result still shows dialog 2, with artist, album and year blank and only the
		// item's title and description filled in.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// Shoutcast is emptied on every call.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		
		// pendingItem is cleared only after every field is written.
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
