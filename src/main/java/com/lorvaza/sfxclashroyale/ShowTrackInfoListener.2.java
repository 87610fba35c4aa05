package com.lorvaza.sfxclashroyale;

final class ShowTrackInfoListener implements TrackInfoListener {
    final Audio320854 m;
    final AudioItem ai;

    ShowTrackInfoListener(Audio320854 m, AudioItem ai) {
        this.m = m;
        this.ai = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo i) {
        m.removeDialog(3);
        m.resetTrackInfo();
        m.infoTitle = ai.title;
        // With no track info the title and URL are still shown, and artist, album and year are
        // left blank.
        if (i != null) {
            m.infoArtist = i.artist;
            m.infoAlbum = i.album;
            m.infoYear = i.year;
        }
        else {
            m.infoArtist = "";
            m.infoAlbum = "";
            m.infoYear = "";
        }
        m.infoComment = "";
        m.infoUrl = ai.url;
        m.updateTrackInfo();
        // The flag is set before prepareTrackInfo runs and before the dialog is shown.
        m.trackInfoShowing = true;
        m.prepareTrackInfo();
        m.showDialog(2); //show the screen
    }
}
