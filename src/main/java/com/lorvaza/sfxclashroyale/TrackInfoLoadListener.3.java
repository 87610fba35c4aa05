/*
 * Handles loaded track info for one AudioItem by removing dialog 3, filling the owner's track-info
 * fields and showing dialog 2, with the owner's access$4600, access$4400 and access$4800 run at
 * fixed points in between.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio150541 owner;
    final AudioItem    item;

    TrackInfoLoadListener(final Audio150541 owner,
                          final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        owner.removeDialog(3);
        Audio150541.access$4600(this.owner);
        owner.trackInfoTitle = item.title;
        // A null info still leads to the dialog, with artist, album and year blank; shoutcast is
        // blank in both cases.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio150541.access$4400(owner);
        owner.showingTrackInfo = true;
        Audio150541.access$4800(owner);
        owner.showDialog(2);
    }
}
