package com.lorvaza.sfxclashroyale;

final class Audio159734$16 implements TrackInfoListener {
    final Audio159734 owner;
    final AudioItem item;

    Audio159734$16(Audio159734 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio159734.access$4600(owner);
        owner.trackInfoTitle = item.title;
        // A null info blanks artist, album and year rather than keeping values from an earlier
        // track.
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
        Audio159734.access$4400(owner);
        // Every owner field is set before showDialog(2), which comes last.
        owner.showingTrackInfo = true;

        Audio159734.access$4800(owner);

        owner.showDialog(2);
    }
}
