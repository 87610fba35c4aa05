/*
 * Takes the result of a track info lookup for one item and fills the owner's fields before showing
 * dialog 2. Artist, album and year come from the result when there is one and are set to empty
 * strings when it is null, while title and description always come from the item. Dialog 3 is
 * removed and the pending task and item are cleared along the way.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133891TrackInfoListener implements TrackInfoListener {
    final Audio133891 owner;
    final AudioItem item;

    Audio133891TrackInfoListener(Audio133891 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo TrackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoLoadTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (TrackInfo != null) {
            this.owner.trackInfoArtist = TrackInfo.artist;
            this.owner.trackInfoAlbum = TrackInfo.album;
            this.owner.trackInfoYear = TrackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
