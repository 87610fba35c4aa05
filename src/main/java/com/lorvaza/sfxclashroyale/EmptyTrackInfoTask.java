/*
 * Fills the activity's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast blank, then replaces dialog 3 with dialog 2. Clearing pendingTask and pendingItem
 * marks the outstanding request as finished.
 */
package com.lorvaza.sfxclashroyale;

final class EmptyTrackInfoTask implements Runnable {
    Audio138986 activity;
    AudioItem audioItem;

    EmptyTrackInfoTask(Audio138986 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
		activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
