/*
 * Fills the owning activity's track fields from the item alone and swaps dialog 3 for dialog 2.
 * Artist, album, year and shoutcast are blanked, and the pending task and item are cleared before
 * the fields are written.
 */
package com.lorvaza.sfxclashroyale;

final class Audio159732ShowInfoRunnable implements Runnable {
    final Audio159732 outer;
    final AudioItem item;

    Audio159732ShowInfoRunnable(Audio159732 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackTitleInfo = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // The scroll position resets to 0 rather than carrying over from an earlier track.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
