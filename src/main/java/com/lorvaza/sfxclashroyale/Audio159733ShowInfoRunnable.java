/*
 * Opens the track info dialog for an item without any lookup. Dialog 3 is removed and the pending
 * task and item are cleared. The title and description come from the item, and every other field
 * is blanked before dialog 2 is shown.
 */
package com.lorvaza.sfxclashroyale;

final class Audio159733ShowInfoRunnable implements Runnable {
    Audio159733ShowInfoRunnable(Audio159733 audio159733, AudioItem audioItem) {
        this.owner = audio159733;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as a null track info result, with every looked-up field blank.
        // Here the pending item is cleared before the fields are filled.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        // The scroll offset resets to 0 for the new item.
        owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final AudioItem audioItem;
    final Audio159733 owner;
}
