/*
 * Fills the track-info fields of the Audio135374 object when a TrackInfoListener result arrives,
 * then replaces dialog 3 with dialog 2. The title and description come from the AudioItem, and the
 * artist, album and year come from the info; it also clears the pending task and item.
 */
package com.lorvaza.sfxclashroyale;

final class ShowInfoCallback implements TrackInfoListener {
    private final Audio135374 outer;
    private final AudioItem item;
    ShowInfoCallback(Audio135374 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with the artist, album and year left blank.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
