/*
 * Runnable for an Audio349528 that shows an item's basic info without a lookup result. It removes
 * dialog 3 and nulls trackInfoTask and gettingTrackInfoItem. It then sets the shared trackInfo
 * fields and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blanked.
 */
final class Audio349528ShowInfoRunnable implements Runnable {
    final Audio349528 audio;
    final AudioItem item;

    Audio349528ShowInfoRunnable(Audio349528 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Reset runs before the fields are filled here.
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position restarts at zero.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
