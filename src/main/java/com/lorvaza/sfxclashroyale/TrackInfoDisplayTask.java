/*
 * Runnable that shows dialog 2 for one AudioItem using only the item's own title and description,
 * after clearing the owner's loading task and pending track.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoDisplayTask implements Runnable {
    final Audio137672 owner;
    final AudioItem item;

	TrackInfoDisplayTask(Audio137672 audioplayer, AudioItem audioitem) {
	    super();
	    owner = audioplayer;
	    item = audioitem;
	}
	
	@Override
	public final void run() {
	    owner.removeDialog(3);
	    owner.loadingTask = null;
		owner.pendingTrack = null;

	    owner.trackInfoTitle = item.title;
		 // Blanks the fields a fetch would fill so no earlier track's details remain.
		 owner.trackInfoArtist = "";
		 owner.trackInfoAlbum = "";
		 owner.trackInfoYear = "";
		 owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
    }
}
