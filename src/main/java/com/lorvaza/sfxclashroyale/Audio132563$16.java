/*
 * Handles the result of a track-info lookup for an item on an Audio132563. It removes dialog 3,
 * clears the pending task and item, copies the item's title and description and the result's
 * artist, album and year into the screen's fields, then shows dialog 2 scrolled to the top.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoResultHandler implements TrackInfoListener {

    final Audio132563 audio;
    final AudioItem item;
    
    TrackInfoResultHandler(Audio132563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackTitle = item.title;
        // With a null result, artist, album and year are shown as empty strings rather than left
        // from the previous track.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }

}
