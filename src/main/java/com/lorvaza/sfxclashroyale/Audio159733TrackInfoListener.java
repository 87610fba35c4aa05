/*
 * Turns a TrackInfo lookup result for one item into the owner's track info fields and opens dialog
 * 2. Artist, album and year come from the result, and title and description come from the item.
 * Shoutcast is always blank. The pending task is cleared first and the pending item just before
 * the dialog opens.
 */
package com.lorvaza.sfxclashroyale;

final class Audio159733TrackInfoListener implements TrackInfoListener {
    Audio159733TrackInfoListener(Audio159733 audio159733, AudioItem audioItem) {
        this.owner = audio159733;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the gathered fields.
        owner.removeDialog(3);
        owner.pendingTask = null;
        this.owner.trackInfoTitle = this.audioItem.title;

        // A null result still shows the dialog, with blank artist, album and year and the item's
        // own title and description.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        // The scroll offset resets to 0 for each shown item.
        owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        owner.pendingItem = null;
        this.owner.showDialog(2);
    }

    final AudioItem audioItem;
    final Audio159733 owner;
}
