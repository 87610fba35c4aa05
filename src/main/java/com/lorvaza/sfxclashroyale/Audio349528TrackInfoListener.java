/*
 * Callback for a TrackInfo lookup started for one Audio349528 item. It clears trackInfoTask and
 * gettingTrackInfoItem so the activity keeps no request reference. It fills the shared trackInfo
 * fields and then opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Replaces dialog 3 with dialog 2 filled from the loaded info and the item.
 */
final class Audio349528TrackInfoListener implements TrackInfoListener {
    final Audio349528 audio;
    final AudioItem item;

    Audio349528TrackInfoListener(Audio349528 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, whatever info holds.
        audio.trackInfoShoutcast = "";
        // Title and description always come from the item, not from info.
        audio.trackInfoDescription = item.description;
        // The scroll position restarts at zero so the stored offset from an earlier item is not
        // reused.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
