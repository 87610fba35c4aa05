/*
 * Fills the activity's track fields for one AudioItem and then shows dialog 2. Title and
 * description always come from the item. Artist, album and year come from the TrackInfo, or are
 * empty when it is null, and shoutcast is always cleared.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoReadyListener implements
        TrackInfoListener {

    final Audio230802 outer;
    final AudioItem item;

    TrackInfoReadyListener(Audio230802 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        // Runs before the assignments below, so any of these fields it sets are then overwritten.
        this.outer.resetTrackInfo();
        outer.trackTitle = item.title;
        if(info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }

        this.outer.trackShoutcast = "";
        this.outer.trackDescription = item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfo();
        this.outer.showDialog(2);
    }
}
