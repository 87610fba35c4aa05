package com.lorvaza.sfxclashroyale;

final class Audio159733$17 implements Runnable {
    Audio159733$17(Audio159733 audio159733, AudioItem audioItem) {
        this.owner = audio159733;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as a null track info result, with every looked-up field blank.
        // Here resetPendingState() runs before the fields are filled.
        owner.removeDialog(3);
        Audio159733.clearTrackInfoFields(owner);
        Audio159733.resetPendingState(owner);
        this.owner.trackInfoTitle = this.val$audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$audioItem.description;
        Audio159733.prepareTrackInfoView(owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final AudioItem val$audioItem;
    final Audio159733 owner;
}
