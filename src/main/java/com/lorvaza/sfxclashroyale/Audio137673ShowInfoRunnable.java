package com.lorvaza.sfxclashroyale;

final class Audio137673ShowInfoRunnable
		implements Runnable {
	final Audio137673 this$0;
	final AudioItem item;

        Audio137673ShowInfoRunnable(Audio137673 audio137673, AudioItem audioitem) {
        this.this$0 = audio137673;
        this.item = audioitem;
    }

            @Override
            public final void run() {
                // Opens the same dialog 2 without any fetched info. Only the item's title and
                // description are filled in, and every other field is set to an empty string.
                this$0.removeDialog(3);
                this$0.infoTask = null;
                this$0.pendingItem = null;
                this$0.trackInfoTitle = item.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = item.description;
                this$0.trackInfoScrollY = 0;
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
    }
}
