/*
 * Callback for a TrackInfo lookup on one AudioItem, used by Audio133888. It copies the result into
 * the activity's track fields, taking title and description from the item and artist, album and
 * year from the result, then opens info dialog 2. currentTask and pendingTrackInfo are cleared, so
 * no lookup stays marked as running once the dialog opens.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133888TrackInfoListener implements TrackInfoListener {

    Audio133888TrackInfoListener(Audio133888 audio133888, AudioItem audioItem) {
        this.activity = audio133888;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null result clears artist, album and year to
     * empty strings, so values from a previous track are not shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.trackTitle = item.title;
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // The scroll offset is reset, so the new text is shown from its top.
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfo = null;
        activity.showDialog(2);
    }

    final Audio133888 activity;
    final AudioItem item;
}
