/*
 * Fills the owner's track-info fields with only the item's title and description, leaving artist,
 * album, year and shoutcast empty. It closes dialog 3, drops the load task and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class ResetTrackInfoRunnable implements Runnable {
    final Audio136469 owner;
    final AudioItem item;
    
    ResetTrackInfoRunnable(Audio136469 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    final public void run() {
        // The dialog is removed before dialog 2 is shown, so only one of the two stays visible.
        owner.removeDialog(3);
        owner.loadTask = null;
        // Unlike TrackInfoReceiver, this clears pendingTrackItem before the fields are filled.
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
