/*
 * Runnable for Audio136471 that closes dialog 3, drops the lookup task and pending item, writes
 * the track info fields from the item alone and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio136471ShowInfoRunnable implements Runnable {

    final Audio136471 owner;

    final AudioItem item;

    Audio136471ShowInfoRunnable(Audio136471 audio136471, AudioItem audioitem) {
        owner = audio136471;
        item = audioitem;
    }

    /**
     * Only the title and description come from the item and the other fields are cleared. Unlike
     * Audio136471TrackInfoListener, pendingItem is cleared before showingTrackInfo is set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Each item's info opens at the top instead of at a scroll position left from an earlier
        // track.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
