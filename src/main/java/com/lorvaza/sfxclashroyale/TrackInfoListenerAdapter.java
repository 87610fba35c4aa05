/*
 * When track info arrives for one AudioItem, fills Audio132567's track-info fields and shows
 * dialog 2. Title and description come from the item; artist, album and year come from the
 * TrackInfo, or are blank when it is null; shoutcast is cleared every time. The fields are saved
 * before the library is hidden.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoListenerAdapter implements TrackInfoListener2 {

    final Audio132567        owner;
    final AudioItem          item;

    TrackInfoListenerAdapter(Audio132567 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetPhoneStateListener();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.saveTrackInfo();
        owner.showingTrackInfo = true;
        owner.hideLibrary();
        owner.showDialog(2);
    }
}
