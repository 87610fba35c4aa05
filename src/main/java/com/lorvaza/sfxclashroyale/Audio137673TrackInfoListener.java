package com.lorvaza.sfxclashroyale;

final class Audio137673TrackInfoListener
		implements TrackInfoListener {
	final Audio137673 this$0;
	final AudioItem item;

        Audio137673TrackInfoListener(Audio137673 audio137673, AudioItem audioitem) {
        this.this$0 = audio137673;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
                // Dialog 3 is removed before dialog 2 is shown.
                this$0.removeDialog(3);
                this$0.infoTask = null;
                this$0.trackInfoTitle = item.title;
                // A null result still opens dialog 2. Artist, album and year are set to empty
                // strings so values from an earlier track do not remain.
                if (trackinfo != null) {
                    this$0.trackInfoArtist = trackinfo.artist;
                    this$0.trackInfoAlbum = trackinfo.album;
                    this$0.trackInfoYear = trackinfo.year;
                } else {
                    this$0.trackInfoArtist = "";
                    this$0.trackInfoAlbum = "";
                    this$0.trackInfoYear = "";
                }
                // The shoutcast field is always cleared, because this path never supplies it.
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = item.description;
                this$0.trackInfoScrollY = 0;
                this$0.showingTrackInfo = true;
                this$0.pendingItem = null;
                this$0.showDialog(2);
    }
}
