package com.lorvaza.sfxclashroyale;

final class Audio133888$17 implements Runnable {

    Audio133888$17(Audio133888 audio133888, AudioItem audioItem) {
        this.activity = audio133888;
        this.item = audioItem;
    }

    /**
     * Fallback with no track info. It sets the same fields as the null case of the callback, but
     * saveJumpToHere runs before they are set.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.setIdleTimeout();
        activity.saveJumpToHere();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.computeAudioItemAge();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio133888 activity;
    final AudioItem item;
}
