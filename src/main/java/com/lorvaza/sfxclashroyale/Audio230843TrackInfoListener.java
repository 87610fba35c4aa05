/*
 * Receives the TrackInfo result of a lookup started for one AudioItem of an Audio230843. It clears
 * pendingTask and pendingTrackItem, and it fills the shared trackInfo fields before dialog 2
 * opens.
 */
package com.lorvaza.sfxclashroyale;

final class Audio230843TrackInfoListener
        implements TrackInfoListener {
    final Audio230843 outer;
    final AudioItem item;

    Audio230843TrackInfoListener(Audio230843 audio230843, AudioItem audioitem) {
        outer = audio230843;
        item = audioitem;
    }

    /**
     * Title and description always come from item. Artist, album and year come from trackinfo, or
     * are blank when it is null. Then dialog 2 is shown in place of dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is blanked on both branches, so nothing from an earlier track shows.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position restarts at zero for the new item.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
