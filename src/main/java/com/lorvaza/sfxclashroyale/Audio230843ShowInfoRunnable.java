/*
 * Runs when an Audio230843 item's info is shown without a lookup result. It removes dialog 3 and
 * nulls pendingTask and pendingTrackItem, so the activity keeps no reference to a request. It then
 * writes the shared trackInfo fields and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows dialog 2 with only the item's title and description, with every other field blank.
 */
final class Audio230843ShowInfoRunnable
        implements Runnable {
    final Audio230843 outer;
    final AudioItem item;

    Audio230843ShowInfoRunnable(Audio230843 audio230843, AudioItem audioitem) {
        outer = audio230843;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position restarts at zero for the new item.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
