/*
 * Opens dialog 2 on Audio138974 using just the captured item. run removes dialog 3 and nulls
 * trackInfoTask and gettingTrackInfo. It copies the item's title and description and sets artist,
 * album, year and shoutcast to empty strings.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows the same dialog as TrackInfoListenerAdapter, with only title and description filled in.
 * Here the pending item is cleared before the fields are set.
 */
final class Audio138974ShowTrackDialogTask implements Runnable {

    final Audio138974 audio;
    final AudioItem item;

    Audio138974ShowTrackDialogTask(Audio138974 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 and the flag is set before showDialog(2) is called.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
