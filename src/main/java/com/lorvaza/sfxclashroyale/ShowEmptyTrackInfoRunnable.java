package com.lorvaza.sfxclashroyale;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Audio320854 owner;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(Audio320854 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // The pending item is cleared here before the fields are filled, unlike
        // Audio320854ShowTrackInfoListener, which fills them first.
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2); //show the screen
    }
}
