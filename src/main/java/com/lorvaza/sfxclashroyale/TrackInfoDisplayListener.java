/*
 * Receives fetched track info for one AudioItem and copies it into the owning Audio137672 player's
 * track-info fields, then closes dialog 3 and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoDisplayListener implements TrackInfoListener {
    final Audio137672 owner;
    final AudioItem item;

	TrackInfoDisplayListener(Audio137672 audioplayer, AudioItem audioitem) {
	   super();
	   owner = audioplayer;
	   item = audioitem;
    }
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
	    owner.removeDialog(3);
	    owner.loadingTask = null;
	    owner.trackInfoTitle = item.title;
	    // A null result still opens the dialog, with blank artist, album and year so no earlier
	    // track's values remain.
	    if(trackinfo != null) {
			 owner.trackInfoArtist = trackinfo.artist;
			 owner.trackInfoAlbum = trackinfo.album;
			 owner.trackInfoYear = trackinfo.year;
	    } else {
			 owner.trackInfoArtist = "";
			 owner.trackInfoAlbum = "";
			 owner.trackInfoYear = "";
	    }
		 owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
