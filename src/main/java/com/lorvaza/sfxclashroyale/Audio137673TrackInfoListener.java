/*
 * Receives the TrackInfo result for one AudioItem and turns it into dialog 2 on Audio137673,
 * taking the title and description from the item and the artist, album and year from the result
 * when one is present.
 */
package com.lorvaza.sfxclashroyale;

final class Audio137673TrackInfoListener
		implements TrackInfoListener {
	final Audio137673 owner;
	final AudioItem item;

        Audio137673TrackInfoListener(Audio137673 audio137673, AudioItem audioitem) {
        this.owner = audio137673;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
                // Dialog 3 is removed before dialog 2 is shown.
                owner.removeDialog(3);
                // Clearing infoTask marks the lookup as finished before the dialog fields are
                // filled.
                owner.infoTask = null;
                owner.trackInfoTitle = item.title;
                // A null result still opens dialog 2. Artist, album and year are set to empty
                // strings so values from an earlier track do not remain.
                if (trackinfo != null) {
                    owner.trackInfoArtist = trackinfo.artist;
                    owner.trackInfoAlbum = trackinfo.album;
                    owner.trackInfoYear = trackinfo.year;
                } else {
                    owner.trackInfoArtist = "";
                    owner.trackInfoAlbum = "";
                    owner.trackInfoYear = "";
                }
                // The shoutcast field is always cleared, because this path never supplies it.
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                owner.trackInfoScrollY = 0;
                owner.showingTrackInfo = true;
                // pendingItem is cleared last here, while Audio137673ShowInfoRunnable clears it
                // before filling the fields; both finish before showDialog(2) is called.
                owner.pendingItem = null;
                owner.showDialog(2);
    }
}
