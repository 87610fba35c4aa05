/*
 * A Runnable that fills the owner's track-info fields from the AudioItem alone, leaving artist,
 * album, year and shoutcast blank, then closes dialog 3, stops the refresh animation and opens
 * dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class AudioItemRefreshRunnable implements Runnable {

    final Audio296144 owner;
    final AudioItem item;

    AudioItemRefreshRunnable(final Audio296144 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        // Clearing the pending item and resetting the scroll offset before showDialog means dialog
        // 2 opens at the top and shows this item's values.
        owner.trackInfoItem = null;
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
}
