/*
 * Listener created for one item that, once the TrackInfo lookup answers, updates the activity's
 * trackInfo fields, clears its lookup state and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133218TrackInfoListener implements TrackInfoListener {
    final Audio133218   activity;
    final AudioItem      item;

    Audio133218TrackInfoListener(final Audio133218 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // year blank, while title and description always come from the item.
        this.activity.removeDialog(3);
        // Clearing trackInfoTask here and gettingTrackInfoItem below marks the lookup as finished.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Each item opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        // Both the flag and the cleared pending item are set before showDialog(2), which therefore
        // sees the finished state.
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
