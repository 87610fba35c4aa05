/*
 * Completes a TrackInfoListener lookup for one item on an Audio135376 screen. When the result
 * arrives it ends the lookup state (pendingTask and pendingItem), and copies the item's title and
 * description plus any artist, album and year into the activity's track-info fields. It then
 * resets the scroll offset and opens dialog 2, which is filled from those fields when it is shown.
 */
package com.lorvaza.sfxclashroyale;

final class Audio135376TrackInfoListener implements TrackInfoListener {
	final Audio135376 activity;
	final AudioItem audioItem;

	Audio135376TrackInfoListener(Audio135376 paramAudio135376, AudioItem paramAudioItem) {
		activity = paramAudio135376;
		audioItem = paramAudioItem;
	}

	/**
	 * Null track info still opens dialog 2, with artist, album and year empty. Title and
	 * description always come from the audio item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.trackInfoTitle = audioItem.title;
		if (paramTrackInfo != null) {
			activity.trackInfoArtist = paramTrackInfo.artist;
			activity.trackInfoAlbum = paramTrackInfo.album;
			activity.trackInfoYear = paramTrackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
