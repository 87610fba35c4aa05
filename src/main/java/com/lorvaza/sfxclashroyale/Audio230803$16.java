package com.lorvaza.sfxclashroyale;

final class Audio230803$16 implements TrackInfoListener {
    final Audio230803 audio;
    final AudioItem item;

    Audio230803$16(Audio230803 audio230803, AudioItem audioitem) {
    	audio = audio230803;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and genre become empty strings rather than null.
        if(trackinfo != null) {
        	audio.trackInfoArtist = trackinfo.artist;
        	audio.trackInfoAlbum = trackinfo.album;
        	audio.infoGenre = trackinfo.genre;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.infoGenre = "";
        }
        // The year is always blank, even when track info arrived.
        audio.infoYear = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
