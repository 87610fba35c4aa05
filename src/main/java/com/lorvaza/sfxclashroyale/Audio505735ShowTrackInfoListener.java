/*
 * Finishes a TrackInfo lookup for one Audio505735 item. pendingTask is cleared, and the shared
 * trackInfo fields are filled. pendingItem is cleared before dialog 3 is swapped for dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio505735ShowTrackInfoListener implements TrackInfoListener {
	final Audio505735 audio;
	final AudioItem item;
	
	Audio505735ShowTrackInfoListener(Audio505735 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		
		audio.trackInfoTitle = item.title;
		// With null info the dialog is still shown, with artist, album and year blank. Title and
		// description always come from the item.
		if (info != null) {		
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is blanked on both branches, so an earlier track's value never
		// shows.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// The scroll position restarts at zero for this item.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
