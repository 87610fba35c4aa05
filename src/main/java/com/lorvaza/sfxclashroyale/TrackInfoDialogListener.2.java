/*
 * Receives a track-info result for one AudioItem and copies the item's title and description into
 * the owning Audio137678, along with artist, album and year, which are blank when the info is
 * null. It then replaces dialog 3 with dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio137678 owner;
    final AudioItem item;

    TrackInfoDialogListener(Audio137678 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo info) {
        owner.removeDialog(3);
        Audio137678.access$4600(owner);
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio137678.access$4400(owner);
        owner.showingTrackInfo = true;
        Audio137678.access$4800(owner);
        owner.showDialog(2);
    }
}
