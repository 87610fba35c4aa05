package com.lorvaza.sfxclashroyale;

final class Audio136471ShowInfoRunnable implements Runnable {

    final Audio136471 this$0;

    final AudioItem val$item;

    Audio136471ShowInfoRunnable(Audio136471 audio136471, AudioItem audioitem) {
        this$0 = audio136471;
        val$item = audioitem;
    }

    /**
     * Only the title and description come from the item and the other fields are cleared. Unlike
     * Audio136471TrackInfoListener, pendingItem is cleared before showingTrackInfo is set.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
