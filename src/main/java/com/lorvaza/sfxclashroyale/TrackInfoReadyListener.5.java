/*
 * Handles a TrackInfo result for one item: it removes dialog 3, unregisters the receiver, copies
 * artist, album and year from the info, or blanks them when it is null, and takes the title and
 * description from the item. It re-registers for stream refreshing only after the fields are set,
 * then shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoReadyListener implements TrackInfoListener {

	final Audio137665 outer;
	final AudioItem item;
	
	
	TrackInfoReadyListener(Audio137665 base, AudioItem item) {
	    outer = base;
	    this.item = item;	
	}

    @Override
    public final void onTrackInfo(TrackInfo info) {

        outer.removeDialog(3);
        outer.safeUnregisterReceiver();

        outer.trackInfoTitle = item.title;

        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.removeDialogInfo();
        outer.showingTrackInfo = true;

        outer.safeRegisterForStreamsRefreshing();
        outer.showDialog(2);
    }
}
