/*
 * Runnable that moves Audio137674 from dialog 3 to dialog 2, first dropping pendingTask and
 * pendingItem so the activity holds no outstanding lookup.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows dialog 2 with only the item's title and description; every lookup field is blank.
 */
final class Audio137674ShowInfoRunnable implements Runnable {
    final Audio137674 activity;
    final AudioItem item;

    Audio137674ShowInfoRunnable(Audio137674 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two are not open at the same time.
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        // Same fields that Audio137674TrackInfoListener sets for a null result.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The new dialog always opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
