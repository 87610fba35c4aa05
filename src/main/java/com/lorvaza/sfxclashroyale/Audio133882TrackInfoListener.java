/*
 * Receives one item's TrackInfo and updates the activity: it closes dialog 3, clears the pending
 * lookup, fills the trackInfo fields and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133882TrackInfoListener
        implements TrackInfoListener {
    final Audio133882 owner;
    final AudioItem item;

    Audio133882TrackInfoListener(Audio133882 audio133882, AudioItem audioitem) {
        owner = audio133882;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        // Clearing trackInfoTask here and gettingTrackInfoItem below marks the lookup as finished.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set blank rather than
        // null.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blank on this path whatever the result holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each item opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfoItem = null;
        // All trackInfo fields are assigned before dialog 2 is shown, so it displays this item's
        // values.
        owner.showDialog(2);
    }
}
