/*
 * Runnable that fills an Audio150535's info fields from an item: it removes dialog 3, clears the
 * load task and pending item, takes the title and description from the item, blanks the other
 * fields and scroll position, and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class ShowTrackRunnable implements Runnable {
    final Audio150535 outer;
    final AudioItem item;

    ShowTrackRunnable(Audio150535 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.loadTask = null;
        outer.pendingItem = null;
        // The fields are filled after the pending item is cleared.
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = this.item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
