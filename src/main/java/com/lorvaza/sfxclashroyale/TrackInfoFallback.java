/*
 * Clears the outer activity's pending track-info lookup, fills the track-info fields with only the
 * item's title and description, blanks the rest, and replaces dialog 3 with dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallback implements Runnable {

    final AudioItem item;

    final Audio135217 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.gettingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Resetting the scroll position makes dialog 2 open at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    TrackInfoFallback(Audio135217 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
