/*
 * Handles a track-info lookup result for one AudioItem by removing dialog 3, hiding the refresh
 * action, filling the outer activity's track-info fields and showing dialog 2. Both branches
 * refresh the views, reset the lookup state and show the dialog in the same order. A non-null
 * TrackInfo supplies artist, album and year, while a null result leaves them empty. The shoutcast
 * field is blanked in both branches.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoResultHandler implements TrackInfoListener {

    final AudioItem item;

    final Audio135217 outer;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audio135217.hideRefreshAction(outer);
        if (info != null) {
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio135217.refreshTrackInfoViews(outer);
            outer.showingTrackInfo = true;
            Audio135217.resetTrackInfoState(outer);
            outer.showDialog(2);
        } else {
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio135217.refreshTrackInfoViews(outer);
            outer.showingTrackInfo = true;
            Audio135217.resetTrackInfoState(outer);
            outer.showDialog(2);
        }
    }

    TrackInfoResultHandler(Audio135217 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
