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
        Audio138986.resetTrackInfo(activity);
        Audio138986.refreshTrackInfoView(activity);
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = audioItem.description;
        Audio138986.updateTrackInfoText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
