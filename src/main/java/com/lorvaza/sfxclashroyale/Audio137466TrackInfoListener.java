/*
 * Completion handler for a TrackInfo lookup on Audio137466, bound to one AudioItem. It removes
 * dialog 3 and takes title and description from the item. Artist, album and year come from the
 * result, or are blanked when the result is null, before dialog 2 opens.
 */
package com.lorvaza.sfxclashroyale;

final class Audio137466TrackInfoListener implements TrackInfoListener {
    final Audio137466 activity;
    final  AudioItem item;

    Audio137466TrackInfoListener(Audio137466 audio137466,  AudioItem audioItem) {
        this.activity = audio137466;
        this.item =audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year replacing values
        // from an earlier track.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Cleared just before dialog 2 opens, after all fields are written.
        this.activity.gettingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
