/*
 * Takes the result of a track-info lookup for one item: closes dialog 3, fills the activity's
 * track fields from the item and the result, clears the pending task and item, then opens dialog
 * 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio135210TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio135210 activity;
	Audio135210TrackInfoListener(Audio135210 activity, AudioItem item) {this.activity = activity; this.item = item;}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set empty rather than
		// left from an earlier item.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
