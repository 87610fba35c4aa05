/*
 * Handles a finished track-info lookup. It closes dialog 3, resets the activity's track-info
 * state, fills the fields from the item and the loaded info, then opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio230800 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio230800 audio,
                                AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings. Title and description
        // always come from the item.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views are refreshed only after every field is set, so they show the new values.
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoDisplay();
        activity.showDialog(2);
    }
}
