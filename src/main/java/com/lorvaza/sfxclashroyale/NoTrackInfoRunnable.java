package com.lorvaza.sfxclashroyale;

/**
 * Same result as TrackInfoReadyListener with no info, except the pending item is cleared before the
 * fields are set rather than after.
 */
final class NoTrackInfoRunnable implements Runnable {

    final Audio230802 outer;
    final AudioItem item;

    NoTrackInfoRunnable(Audio230802 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.infoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
