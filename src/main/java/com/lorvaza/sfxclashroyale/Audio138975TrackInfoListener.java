/*
 * Completes a TrackInfo lookup for one item on Audio138975. onTrackInfo nulls trackInfoTask and
 * copies title and description from the item and artist, album and year from the result. It then
 * clears pendingTrackItem and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138975TrackInfoListener implements TrackInfoListener {
	Audio138975TrackInfoListener(Audio138975 audio138975, AudioItem item) {
		audio = audio138975;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Removes dialog 3 before dialog 2 is shown with this track's details.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left empty.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is emptied on every call, result or not.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}

	final Audio138975 audio;
	final AudioItem item;
}
