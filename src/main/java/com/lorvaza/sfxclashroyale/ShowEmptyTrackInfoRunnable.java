package com.lorvaza.sfxclashroyale;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Audio320854 m;
    final AudioItem ai;

    ShowEmptyTrackInfoRunnable(Audio320854 m, AudioItem ai) {
        this.m = m;
        this.ai = ai;
    }

    @Override
    public final void run() {
        m.removeDialog(3);
        m.trackInfoTask = null;
        // The pending item is cleared here before the fields are filled, unlike
        // Audio320854ShowTrackInfoListener, which fills them first.
        m.gettingTrackInfoItem = null;
        m.trackInfoTitle = ai.title;
        m.trackInfoArtist = "";
        m.trackInfoAlbum = "";
        m.trackInfoYear = "";
        m.trackInfoShoutcast = "";
        m.trackInfoDescription = ai.description;
        m.trackInfoScrollY = 0;
        m.showingTrackInfo = true;
        m.showDialog(2); //show the screen
    }
}
