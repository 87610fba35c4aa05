/*
 * Shows info dialog 2 for one AudioItem when no lookup result is available. It closes progress
 * dialog 3, drops the current task and fills the Audio133888 track fields from the item alone,
 * leaving artist, album, year and Shoutcast empty. Being a Runnable, it can be posted to a handler
 * and run later on that handler's thread.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133888ShowInfoRunnable implements Runnable {

    Audio133888ShowInfoRunnable(Audio133888 audio133888, AudioItem audioItem) {
        this.activity = audio133888;
        this.item = audioItem;
    }

    /**
     * Fallback with no track info. It sets the same fields as the null case of the callback, but
     * pendingTrackInfo is cleared before they are set.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingTrackInfo = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio133888 activity;
    final AudioItem item;
}
