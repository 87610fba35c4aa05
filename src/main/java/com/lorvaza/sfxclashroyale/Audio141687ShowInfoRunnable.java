/*
 * Runnable holding an Audio141687 and one AudioItem. When run, it closes dialog 3, drops
 * trackInfoLoader and pendingTrackItem, and writes the item's own data into the track fields
 * before dialog 2 opens.
 */
package com.lorvaza.sfxclashroyale;

final class Audio141687ShowInfoRunnable implements Runnable {
    final Audio141687 owner;
    final AudioItem item;

    Audio141687ShowInfoRunnable(Audio141687 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description. Every other field is blanked, as when no
        // info is available.
        owner.removeDialog(3);
        owner.trackInfoLoader = null;
        owner.pendingTrackItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
