/*
 * Opens the track-info dialog (id 2) for one audio item on an Audio135376 screen when there is no
 * lookup result. It closes dialog 3, clears pendingTask and pendingItem, keeps only the item's
 * title and description, blanks the other fields and resets the scroll before showing the dialog.
 */
package com.lorvaza.sfxclashroyale;

final class Audio135376ShowInfoRunnable implements Runnable {
	final Audio135376 activity;
	final AudioItem audioItem;

	Audio135376ShowInfoRunnable(Audio135376 paramAudio135376, AudioItem paramAudioItem) {
		activity = paramAudio135376;
		audioItem = paramAudioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
