package com.lorvaza.sfxclashroyale;

final class Audio136471$17 implements Runnable {

    final Audio136471 this$0;

    final AudioItem val$item;

    Audio136471$17(Audio136471 audio136471, AudioItem audioitem) {
        this$0 = audio136471;
        val$item = audioitem;
    }

    /**
     * Only the title and description come from the item and the other fields are cleared. Unlike
     * Audio136471$16, access$4800 runs before showingTrackInfo is set.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio136471.access$4600(this$0);
        Audio136471.access$4800(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio136471.access$4400(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
