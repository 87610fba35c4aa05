/*
 * Fills the owner's track-info fields from a lookup result and shows dialog 2 in place of dialog
 * 3. The title and description always come from the item.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoReceiver implements TrackInfoListener {
    final Audio136469 owner;
    final AudioItem item;
    
    TrackInfoReceiver(Audio136469 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.loadTask = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog never reads
        // null values.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // No source fills the shoutcast field here, so it is always cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before pendingTrackItem is cleared and showDialog runs, which come last.
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
