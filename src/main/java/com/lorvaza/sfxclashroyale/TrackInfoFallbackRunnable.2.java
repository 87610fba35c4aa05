/*
 * Fills the activity's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast blank, then shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoFallbackRunnable
implements Runnable {
    final Audio141655 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio141655 audio141655, AudioItem audioItem) {
        this.activity = audio141655;
        this.item = audioItem;
    }

    @Override
    public final void run() {
    	activity.removeDialog(3);
    	activity.stopRefreshAnimation();
    	activity.prepareTrackInfoDialog();
    	// The fields are assigned before updateTrackInfoFields runs, and trackInfoShowing is set
    	// before showDialog.
    	activity.trackTitle = this.item.title;
    	activity.trackArtist = "";
    	activity.trackAlbum = "";
    	activity.trackYear = "";
    	activity.trackShoutcast = "";
    	activity.trackDescription = this.item.description;
    	activity.updateTrackInfoFields();
    	activity.trackInfoShowing = true;
    	activity.showDialog(2);
    }
}
