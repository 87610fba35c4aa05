/*
 * Handles a TrackInfo lookup result for one item by copying artist, album and year into the
 * activity's track fields. It clears the task and the pending item, then opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio159732TrackInfoListener implements TrackInfoListener {
    final Audio159732 outer;
    final AudioItem item;

    Audio159732TrackInfoListener(Audio159732 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo stationInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackTitleInfo = item.title;
        // A null result still opens the dialog, with only the item's own title and description
        // filled.
        if (stationInfo != null) {
            outer.trackArtist = stationInfo.artist;
            outer.trackAlbum = stationInfo.album;
            outer.trackYear = stationInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // Every field must be set before showDialog(2) reads them.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
