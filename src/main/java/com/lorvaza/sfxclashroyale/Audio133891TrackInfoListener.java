package com.lorvaza.sfxclashroyale;

final class Audio133891TrackInfoListener implements TrackInfoListener {
    final Audio133891 owner;
    final AudioItem item;

    Audio133891TrackInfoListener(Audio133891 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo TrackInfo) {
        this.owner.removeDialog(3);
        Audio133891.access$4600(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (TrackInfo != null) {
            this.owner.trackInfoArtist = TrackInfo.artist;
            this.owner.trackInfoAlbum = TrackInfo.album;
            this.owner.trackInfoYear = TrackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio133891.access$4400(this.owner);
        this.owner.showingTrackInfo = true;
        Audio133891.access$4800(this.owner);
        this.owner.showDialog(2);
    }
}
