/*
 * Clears the owner's trackInfoTask and trackInfoItem, then rewrites every track info field from
 * the item before showing dialog 2, so no value from an earlier track remains.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Same dialog as the TrackInfoListener path but with no lookup result: only title and description
 * are filled, and the rest are blanked.
 */
final class Audio159734ShowInfoRunnable implements Runnable {
    final Audio159734 owner;
    final AudioItem item;

    Audio159734ShowInfoRunnable(Audio159734 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position resets to 0 for each shown item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
