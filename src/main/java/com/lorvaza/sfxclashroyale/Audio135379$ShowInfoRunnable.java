package com.lorvaza.sfxclashroyale;

/**
 * Same display path as the info listener, but without track info. Only title and description come
 * from the item, and every other field is blanked.
 */
final class Audio135379$ShowInfoRunnable implements Runnable {
    final Audio135379 outer;
    final AudioItem item;

    Audio135379$ShowInfoRunnable(Audio135379 audio135379, AudioItem audioitem) {
        super();
        outer = audio135379;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio135379.access$4600(outer);
        Audio135379.access$4800(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio135379.access$4400(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
