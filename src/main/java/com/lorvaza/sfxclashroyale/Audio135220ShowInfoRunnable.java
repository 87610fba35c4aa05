/*
 * Posted task that opens track-info dialog 2 on the owner for one item when no lookup result is
 * used. It takes dialog 3 down, drops the pending task and item, and copies the item's title and
 * description into the owner's fields.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows the track info dialog from the item alone, with only title and description; all the other
 * fields are cleared.
 */
final class Audio135220ShowInfoRunnable implements Runnable {
    final AudioItem item;

    Audio135220ShowInfoRunnable(Audio135220 audio, AudioItem audioitem) {
        this.owner = audio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // removeDialog discards dialog 3, so the next request builds a new one.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio135220 owner;
}
