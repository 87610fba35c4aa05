/*
 * Fills the activity's track-info fields when TrackInfo arrives for one AudioItem. Title and
 * description come from the item, and artist, album and year come from the info.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoReadyListener
implements TrackInfoListener {
    final Audio141655 activity;
    final AudioItem item;

    TrackInfoReadyListener(Audio141655 audio141655, AudioItem audioItem) {
        this.activity = audio141655;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	activity.removeDialog(3);
    	activity.stopRefreshAnimation();
    	activity.trackTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year. Shoutcast is blank in both cases.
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
        activity.trackDescription = this.item.description;
        activity.updateTrackInfoFields();
        activity.trackInfoShowing = true;
        // Unlike TrackInfoFallbackRunnable, this calls prepareTrackInfoDialog after the fields are
        // updated and just before showDialog.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
