/*
 * Runnable fallback for Audio137466 when a track has no fetched details. It removes dialog 3,
 * clears the running task and the item being fetched, and writes the activity's trackInfo fields
 * before showing dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio137466ShowInfoRunnable implements Runnable {
    final Audio137466 activity;
    final  AudioItem item;

    Audio137466ShowInfoRunnable(Audio137466 audio137466,  AudioItem audioTrack) {
        this.activity = audio137466;
        this.item =  audioTrack;
    }

    /**
     * Opens dialog 2 with only the item's title and description; the artist, album, year and
     * shoutcast fields are blank.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        // Scroll is reset so dialog 2 opens at the top for this item.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
