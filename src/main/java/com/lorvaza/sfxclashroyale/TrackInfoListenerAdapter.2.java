/*
 * Receives track info for one item and copies it into the track info fields on audio, taking title
 * and description from the item and using empty strings for artist, album and year when trackInfo
 * is null; it clears the pending task, resets the scroll position, removes dialog 3 and shows
 * dialog 2.
 */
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
        audio.trackInfoTask = null;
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
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
    }
}
