package com.lorvaza.sfxclashroyale;

final class TrackInfoListenerAdapter implements TrackInfoListener {

    final Audio138974 audio;
    final AudioItem item;

    TrackInfoListenerAdapter(Audio138974 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio138974.access$4600(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio138974.access$4400(audio);
        audio.showingTrackInfo = true;
        Audio138974.access$4800(audio);
        audio.showDialog(2);
    }
}
