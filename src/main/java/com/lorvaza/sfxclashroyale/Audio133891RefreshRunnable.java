package com.lorvaza.sfxclashroyale;

final class Audio133891RefreshRunnable implements Runnable {
    final Audio133891 owner;
    final AudioItem item;

    Audio133891RefreshRunnable(Audio133891 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio133891.access$4600(this.owner);
        Audio133891.access$4800(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio133891.access$4400(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
