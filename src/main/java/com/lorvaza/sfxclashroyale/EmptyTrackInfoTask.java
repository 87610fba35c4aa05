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
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
