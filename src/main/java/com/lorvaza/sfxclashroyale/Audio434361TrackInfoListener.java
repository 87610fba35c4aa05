/*
 * Callback for a TrackInfo lookup started for one Audio434361 item. It clears trackInfoTask, fills
 * the shared trackInfo fields from the item and the result, clears pendingTrackInfoItem and opens
 * dialog 2. The constructor fixes which activity and item are used.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows dialog 2 with the item's info after removing dialog 3. A null trackInfo still shows the
 * dialog, with empty artist, album and year.
 */
final class Audio434361TrackInfoListener implements TrackInfoListener {
    final Audio434361 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Title and description always come from the item, never from trackInfo.
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared so a value from an earlier item does not appear.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position restarts at zero for the new item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }

    Audio434361TrackInfoListener(Audio434361 audio434361, AudioItem item) {
        audio = audio434361;
        this.item = item;
    }
}
