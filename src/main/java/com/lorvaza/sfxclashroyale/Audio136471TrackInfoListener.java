package com.lorvaza.sfxclashroyale;

final class Audio136471TrackInfoListener implements TrackInfoListener {

    final Audio136471 this$0;

    final AudioItem val$item;

    Audio136471TrackInfoListener(Audio136471 audio136471, AudioItem audioitem) {
        this$0 = audio136471;
        val$item = audioitem;
    }

    /**
     * With null track info, artist, album and year are set to empty strings, so no values from an
     * earlier track remain. The Shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
