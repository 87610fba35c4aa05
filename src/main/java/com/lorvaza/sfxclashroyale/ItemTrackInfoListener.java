/*
 * Handles TrackInfo for one AudioItem in the same way as ItemInfoFallback, but takes artist, album
 * and year from the received info when it is present. It closes dialog 3, fills the activity's
 * track fields and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class ItemTrackInfoListener implements TrackInfoListener {

    ItemTrackInfoListener(final Audio136467 activity, final AudioItem audioItem) {
        this.audioItem = audioItem;
        this.audioActivity = activity;        
    }
    
    @Override
    public final void onTrackInfo(TrackInfo ti) {

        audioActivity.removeDialog(3);
        audioActivity.infoTask = null;
        audioActivity.trackTitle = audioItem.title;

        // A null TrackInfo leaves artist, album and year empty, which gives the same display as
        // the fallback.
        if (ti != null) {

            audioActivity.trackArtist = ti.artist;
            audioActivity.trackAlbum = ti.album;
            audioActivity.trackYear = ti.year;
        }
        else {
            audioActivity.trackArtist = "";
            audioActivity.trackAlbum = "";
            audioActivity.trackYear = "";
        }

        audioActivity.trackShoutcast = "";
        audioActivity.trackDescription = audioItem.description;

        audioActivity.trackInfoScrollY = 0;

        audioActivity.showingTrackInfo = true;

        audioActivity.pendingItem = null;
        audioActivity.showDialog(2);
    }

    final Audio136467 audioActivity;
    final AudioItem audioItem;
}
