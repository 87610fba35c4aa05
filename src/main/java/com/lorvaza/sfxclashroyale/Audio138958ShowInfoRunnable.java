/*
 * Fallback for Audio138958 that opens dialog 2 using only the captured item. It nulls pendingTask
 * and pendingItem, copies title and description, and sets the other info fields to empty strings.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138958ShowInfoRunnable implements Runnable {
	final Audio138958 outer;
	final AudioItem item;

	Audio138958ShowInfoRunnable(Audio138958 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Same outcome as a null result in Audio138958TrackInfoListener, except that the pending item is cleared
	 * before the info fields are set.
	 */
	@Override
	public final void run() {
		// dialog 3 is the progress dialog, dialog 2 shows the track info
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		// The scroll offset starts at 0 for every item shown.
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
