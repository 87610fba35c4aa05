/*
 * Handles a TrackInfo lookup result for one item on Audio159734. Dialog 3 is dropped,
 * trackInfoTask is cleared, and the track fields are filled from the result and the item, with
 * shoutcast always blank. trackInfoItem is cleared just before dialog 2 opens.
 */
package com.lorvaza.sfxclashroyale;

final class Audio159734TrackInfoListener implements TrackInfoListener {
    final Audio159734 owner;
    final AudioItem item;

    Audio159734TrackInfoListener(Audio159734 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null info blanks artist, album and year rather than keeping values from an earlier
        // track.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is never taken from the result, even when info is present.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll resets to 0.
        owner.trackInfoScrollY = 0;
        // Every owner field is set before showDialog(2), which comes last.
        owner.showingTrackInfo = true;

        owner.trackInfoItem = null;

        owner.showDialog(2);
    }
}
