/*
 * Opens dialog 2 in place of dialog 3 using only the item's title and description. The artist,
 * album, year and shoutcast fields are left blank, the scroll position is reset to 0, and the
 * pending task and item are cleared.
 */
package com.lorvaza.sfxclashroyale;

final class ShowInfoRunnable implements Runnable {
    private final Audio135374 outer;
    private final AudioItem item;

    ShowInfoRunnable(Audio135374 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
