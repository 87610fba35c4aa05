/*
 * Completes a track info request for one item. onTrackInfo tears down dialog 3 and clears the
 * activity's pendingTask and pendingItem. It copies the item's title and description, plus the
 * lookup's artist, album and year, into the activity's trackInfo fields, then opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Fills dialog 2 from a track info result; dialog 3 is removed first.
 */
final class Audio137674TrackInfoListener implements TrackInfoListener {
    final Audio137674 activity;
    final AudioItem item;

    Audio137674TrackInfoListener(Audio137674 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog dismisses and discards the managed dialog, so a later showDialog(3) builds
        // it again from scratch.
        this.activity.removeDialog(3);
        // Cleared so the activity no longer holds the finished task.
        this.activity.pendingTask = null;
        // Title and description always come from the item, not from the lookup.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is blanked on every call, whether or not a lookup result arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Reset to 0 on every call, so any offset stored from an earlier showing is discarded.
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog(2) so the flag is already true when the dialog is created.
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
