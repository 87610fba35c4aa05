package com.lorvaza.sfxclashroyale;

final class Audio320854ShowTrackInfoListener implements TrackInfoListener {
    final Audio320854 m;
    final AudioItem ai;

    Audio320854ShowTrackInfoListener(Audio320854 m, AudioItem ai) {
        this.m = m;
        this.ai = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo i) {
        m.removeDialog(3);
        m.trackInfoTask = null;
        m.trackInfoTitle = ai.title;
        // With no track info the title and description are still shown, and artist, album and year are
        // left blank.
        if (i != null) {
            m.trackInfoArtist = i.artist;
            m.trackInfoAlbum = i.album;
            m.trackInfoYear = i.year;
        }
        else {
            m.trackInfoArtist = "";
            m.trackInfoAlbum = "";
            m.trackInfoYear = "";
        }
        m.trackInfoShoutcast = "";
        m.trackInfoDescription = ai.description;
        m.trackInfoScrollY = 0;
        // The flag is set before the pending item is cleared and before the dialog is shown.
        m.showingTrackInfo = true;
        m.gettingTrackInfoItem = null;
        m.showDialog(2); //show the screen
    }
}
