/*
 * Result handler for a TrackInfo lookup on Audio138958. It nulls pendingTask and fills the info
 * fields from the captured item and the result. It then clears pendingItem and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138958TrackInfoListener implements TrackInfoListener {

	final Audio138958 outer;
	final AudioItem item;
	
	Audio138958TrackInfoListener(Audio138958 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * A null result blanks artist, album and year so values from an earlier item are not shown.
	 * The shoutcast field is always cleared, and the fields are filled in before the dialog opens.
	 */
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// dialog 3 is the progress dialog, dialog 2 shows the track info
		outer.removeDialog(3);
		outer.pendingTask = null;
		// The title always comes from the item, not from the result.
		outer.infoTitle = item.title;
		if (result != null) {
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoYear = result.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		// pendingItem is cleared after the fields are set, unlike the ShowInfoRunnable fallback,
		// which clears it first.
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
