/*
 * Fills the track-info fields of an Audio133213 from the AudioItem alone, with empty artist,
 * album, year and shoutcast, after removing dialog 3 and clearing trackInfoTask and trackInfoItem;
 * it then sets showingTrackInfo and calls showDialog(2) last, once every field is filled.
 */
package com.lorvaza.sfxclashroyale;

final class ShowTrackDialogTask implements Runnable {
    final Audio133213 audio;
    final AudioItem item;

    ShowTrackDialogTask(final Audio133213 audio,
                        final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void run() {
        this.audio.removeDialog(3);

        this.audio.trackInfoTask = null;

        this.audio.trackInfoItem = null;

        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        this.audio.trackInfoScrollY = 0;

        this.audio.showingTrackInfo = true;

        this.audio.showDialog(2);
    }
}
