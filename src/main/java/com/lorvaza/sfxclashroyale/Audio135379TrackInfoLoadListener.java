/*
 * Completes a TrackInfoListener lookup for one item on an Audio135379 screen. It works in a fixed
 * order: close progress dialog 3, clear currentTask, write the track fields, reset the scroll
 * offset and set showingTrackInfo, and only then call showDialog(2), whose preparation reads those
 * fields.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Fills outer's track fields from the item and the optional track info, then shows dialog 2.
 */
final class Audio135379TrackInfoLoadListener implements TrackInfoListener {
    final Audio135379 outer;
    final AudioItem item;

    Audio135379TrackInfoLoadListener(Audio135379 audio135379, AudioItem audioitem) {
        super();
        outer = audio135379;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.currentTask = null;
        outer.trackTitle = item.title;
        // Null info blanks artist, album and year so values from a previous track do not remain.
        // Title and description always come from the item.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // pendingItem is cleared with the rest of the lookup state, so it no longer marks a lookup
        // as outstanding once the dialog is open.
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
