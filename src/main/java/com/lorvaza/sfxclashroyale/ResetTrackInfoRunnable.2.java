/*
 * Fills the outer Audio137665's track info from the item's title and description only, blanking
 * artist, album, year and shoutcast, after removing dialog 3 and re-registering the receiver, then
 * shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class ResetTrackInfoRunnable implements Runnable {

	final Audio137665 outer;
	final AudioItem item;
	
	ResetTrackInfoRunnable(Audio137665 base, AudioItem item) {
	    outer = base;
	    this.item = item;
	}
	
	
	@Override
	public final void run() {
        outer.removeDialog(3);
        outer.safeUnregisterReceiver();
        outer.safeRegisterForStreamsRefreshing();
		
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.removeDialogInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
