/*
 * Receives loaded track metadata, closes dialog 3 and rebuilds the activity's track fields. Title
 * and description come from the AudioItem; artist, album and year come from the TrackInfo. The
 * activity's static helpers then refresh the text and the view before dialog 2 is shown.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Callback that displays retrieved track metadata.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

    Audio138986 activity;
    AudioItem audioItem;

    TrackInfoLoadedListener(Audio138986 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio138986.resetTrackInfo(activity);
        activity.trackTitle = audioItem.title;
        // A null trackInfo still leads to the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = audioItem.description;
        Audio138986.updateTrackInfoText(activity);
        activity.showingTrackInfo = true;
        Audio138986.refreshTrackInfoView(activity);
        activity.showDialog(2);
    }

}
