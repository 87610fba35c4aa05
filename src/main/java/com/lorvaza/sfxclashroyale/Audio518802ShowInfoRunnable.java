/*
 * Opens the outer activity's info dialog for one item when no fetched track info is available. It
 * removes dialog 3, clears the activity's pending fetch state, fills the info fields from the item
 * alone, and then shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio518802ShowInfoRunnable implements Runnable {
    final Audio518802 outer;
    final AudioItem item;

    Audio518802ShowInfoRunnable(Audio518802 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {

        this.outer.removeDialog(3);

        // Both are cleared before the dialog opens, so once this runs no fetch counts as running
        // or waiting.
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;

        // Same fields as the track-info listener fills, but with no track info, so all metadata
        // except title and description is blank.
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.trackInfoScrollY = 0;

        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

}
