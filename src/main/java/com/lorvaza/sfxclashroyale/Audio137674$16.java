package com.lorvaza.sfxclashroyale;

/**
 * Fills dialog 2 from a track info result; dialog 3 is removed first.
 */
final class Audio137674$16 implements TrackInfoListener {
    final Audio137674 activity;
    final AudioItem item;

    Audio137674$16(Audio137674 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio137674.access$4600(this.activity);
        // Title and description always come from the item, not from the lookup.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio137674.access$4400(this.activity);
        // Set before showDialog(2) so the flag is already true when the dialog is created.
        this.activity.showingTrackInfo = true;
        Audio137674.access$4800(this.activity);
        this.activity.showDialog(2);
    }
}
