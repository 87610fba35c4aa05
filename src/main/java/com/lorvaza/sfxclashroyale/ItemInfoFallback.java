/*
 * Shows the track-info dialog for an AudioItem using only the item's own data. It closes dialog 3,
 * clears infoTask and pendingItem, fills the title and description from the item, blanks the
 * artist, album, year and shoutcast fields, resets the scroll position and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class ItemInfoFallback implements Runnable {

    ItemInfoFallback(final Audio136467 activity, final AudioItem audioItem) {
        this.audioItem = audioItem;
        this.audioActivity = activity;
    }
    
    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        audioActivity.infoTask = null;
        audioActivity.pendingItem = null;

        audioActivity.trackTitle = audioItem.title;

        audioActivity.trackArtist = "";
        audioActivity.trackAlbum = "";
        audioActivity.trackYear = "";
        audioActivity.trackShoutcast = "";

        audioActivity.trackDescription = audioItem.description;

        audioActivity.trackInfoScrollY = 0;

        audioActivity.showingTrackInfo = true;
        
        audioActivity.showDialog(2);
    }

    final Audio136467 audioActivity;
    final AudioItem audioItem;
}
