/*
 * Receives a TrackInfo result for one item and turns it into the outer activity's info-dialog
 * state. It closes dialog 3, drops the running task, copies metadata from the result and the item,
 * and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio518802TrackInfoListener implements TrackInfoListener {
    final Audio518802 outer;

    final AudioItem item;

    Audio518802TrackInfoListener(Audio518802 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // The fetch has delivered its result, so the activity's reference to its task is dropped
        // here.
        this.outer.trackInfoTask = null;

        this.outer.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year blank. The title and description always
        // come from the item, and the shoutcast field is always cleared.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        // Scroll offset 0 makes the new description start at its top instead of where an earlier
        // one was left.
        this.outer.trackInfoScrollY = 0;

        // Set before showDialog(2) is called.
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;

        this.outer.showDialog(2);

    }
}
