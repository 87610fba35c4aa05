/*
 * Runnable bound to one activity and one item; when run it closes dialog 3, clears trackInfoTask
 * and gettingTrackInfoItem, fills the track fields and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Opens the track info dialog with only the item's own title and description. Artist, album, year
 * and shoutcast are left blank.
 */
final class Audio132574ShowInfoRunnable implements Runnable {
    final Audio132574 audio;
    final AudioItem item;

    Audio132574ShowInfoRunnable(Audio132574 soundEditor, AudioItem item) {
        this.audio = soundEditor;
        this.item = item;
    }

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
        audio.trackDescription = item.description;
		// Scroll offset reset to 0, so the dialog opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
