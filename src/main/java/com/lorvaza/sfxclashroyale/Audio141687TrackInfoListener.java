/*
 * Completes an Audio141687 track-info request for one AudioItem. It closes dialog 3, drops
 * trackInfoLoader, fills the track fields from the item and the TrackInfo result, and opens dialog
 * 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio141687TrackInfoListener implements TrackInfoListener {
    final Audio141687 owner;
    final AudioItem item;

    Audio141687TrackInfoListener(Audio141687 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoLoader = null;
        owner.trackTitle = item.title;
        // With no info, artist, album and year are cleared so values from an earlier track are not
        // shown.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Shoutcast is blanked on this path whether or not a result came.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The fields must be set before showDialog(2) reads them.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // pendingTrackItem is cleared last, just before dialog 2 is requested.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
