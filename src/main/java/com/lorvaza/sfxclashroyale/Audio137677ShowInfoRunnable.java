/*
 * Opens dialog 2 for an item without lookup data. After removing dialog 3 it nulls currentTask and
 * pendingTrack on the outer activity, copies title and description from the item and blanks every
 * other track info field.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio137677ShowInfoRunnable implements Runnable {
	final Audio137677 outer;
	final AudioItem item;

	Audio137677ShowInfoRunnable(Audio137677 paramAudio137677, AudioItem paramAudioItem) {
		outer = paramAudio137677;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.currentTask = null;
		// State is cleared before the fields are filled, the reverse of the order in
		// Audio137677TrackInfoListener.
		outer.pendingTrack = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// The flag is set right before showDialog(2), after all fields are written.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
