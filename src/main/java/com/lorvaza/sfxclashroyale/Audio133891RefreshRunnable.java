/*
 * Shows the track info dialog for an item with only its own data. It removes dialog 3, clears the
 * pending task and item, uses the item's title and description, blanks the artist, album, year and
 * shoutcast fields, resets the scroll, then shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133891RefreshRunnable implements Runnable {
    final Audio133891 owner;
    final AudioItem item;

    Audio133891RefreshRunnable(Audio133891 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoLoadTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
