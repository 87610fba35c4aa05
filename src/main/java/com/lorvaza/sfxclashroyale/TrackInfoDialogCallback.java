/*
 * On receiving track info, removes dialog 3, clears trackInfoTask, and fills the Audio133213
 * track-info fields from the item's title and description plus the received artist, album and
 * year. It then sets showingTrackInfo and calls showDialog(2) last, after every field is filled.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoDialogCallback implements TrackInfoListener {
    final Audio133213 audio;
    final AudioItem item;

    TrackInfoDialogCallback(final Audio133213 audio,
                            final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo trackInfoFromService) {
        this.audio.removeDialog(3);

        this.audio.trackInfoTask = null;

        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year as empty strings
        // instead.
        if (trackInfoFromService != null) {
            this.audio.trackInfoArtist = trackInfoFromService.artist;
            this.audio.trackInfoAlbum = trackInfoFromService.album;
            this.audio.trackInfoYear = trackInfoFromService.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        this.audio.trackInfoScrollY = 0;

        this.audio.showingTrackInfo = true;

        // Cleared after the fields are applied and the flag is set, while ShowTrackDialogTask clears
        // it before filling them.
        this.audio.trackInfoItem = null;

        this.audio.showDialog(2);
    }
}
