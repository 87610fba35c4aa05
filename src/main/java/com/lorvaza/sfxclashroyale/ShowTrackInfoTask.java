package com.lorvaza.sfxclashroyale;

final class ShowTrackInfoTask implements Runnable {

    final Audio132567        owner;
    final AudioItem          item;

    ShowTrackInfoTask(Audio132567 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same order as TrackInfoListenerAdapter, but only the title and description are filled.
        // The other fields are cleared before the scroll position is reset.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
