/*
 * Finishes a track info lookup for one item on Audio137677. onTrackInfo nulls currentTask and
 * fills the outer activity's trackInfo fields from the item and the result. Only then does it
 * clear pendingTrack and show dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Listener for loaded track info: it closes the progress UI and opens dialog 2 for the item.
 */
final class Audio137677TrackInfoListener implements TrackInfoListener {
	final Audio137677 outer;
	final AudioItem item;

	Audio137677TrackInfoListener(Audio137677 paramAudio137677, AudioItem paramAudioItem) {
		outer = paramAudio137677;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.currentTask = null;
		// The title comes from the captured item even when a result is present.
		outer.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll offset is reset to 0 for each item shown.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrack = null;
		outer.showDialog(2);
	}

}
