/*
 * Used when an Audio434361 item's info is shown without a lookup result. It removes dialog 3 and
 * nulls trackInfoTask and pendingTrackInfoItem so no request reference stays. It then writes the
 * shared trackInfo fields and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blanked so
 * values from an earlier item do not linger.
 */
final class Audio434361ShowInfoRunnable implements Runnable {
    final Audio434361 audio;
    final AudioItem item;

    Audio434361ShowInfoRunnable(Audio434361 audio434361, AudioItem item) {
        audio = audio434361;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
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
