/*
 * A TrackInfoListener that shows an AudioItem's details once a lookup finishes. The title and
 * description come from the item, and the artist, album and year come from the TrackInfo.
 */
package com.lorvaza.sfxclashroyale;

final class AudioItemTrackInfoCallback implements TrackInfoListener {

    final Audio296144 owner;
    final AudioItem item;

    AudioItemTrackInfoCallback(final Audio296144 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // dialog 3 shows the refresh progress, dialog 2 the track info
        owner.removeDialog(3);
        owner.stopRefreshAnimation();

        owner.trackTitle = item.title;
        // A null result still opens the dialog; the fields are set to empty strings rather than
        // left holding the previous track's values.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
