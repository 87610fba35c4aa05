/*
 * Completes a TrackInfo lookup for one AudioItem. It copies the title and description from the
 * item, and the artist, album and year from the result, into the activity's trackInfo fields. It
 * clears trackInfoTask and pendingTrackItem, then swaps dialog 3 for dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio230803TrackInfoListener implements TrackInfoListener {
    final Audio230803 audio;
    final AudioItem item;

    Audio230803TrackInfoListener(Audio230803 audio230803, AudioItem audioitem) {
    	audio = audio230803;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if(trackinfo != null) {
        	audio.trackInfoArtist = trackinfo.artist;
        	audio.trackInfoAlbum = trackinfo.album;
        	audio.trackInfoYear = trackinfo.year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        // The shoutcast field is always blank, even when track info arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Resets the dialog's stored scroll position to zero for this item.
        audio.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
