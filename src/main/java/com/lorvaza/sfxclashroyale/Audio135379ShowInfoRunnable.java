/*
 * Shows dialog 2 on an Audio135379 screen for one item that has no lookup result. Dialog 3 is
 * closed and currentTask and pendingItem are cleared first, so no lookup stays pending. The fields
 * and scroll offset are all set before showDialog(2), because the dialog is filled from outer's
 * fields when it is shown.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Same display path as the info listener, but without track info. Only title and description come
 * from the item, and every other field is blanked.
 */
final class Audio135379ShowInfoRunnable implements Runnable {
    final Audio135379 outer;
    final AudioItem item;

    Audio135379ShowInfoRunnable(Audio135379 audio135379, AudioItem audioitem) {
        super();
        outer = audio135379;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.currentTask = null;
        outer.pendingItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
