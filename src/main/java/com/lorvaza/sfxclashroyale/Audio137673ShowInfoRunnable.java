/*
 * Runnable on Audio137673 that opens the track info dialog for one item without fetched details,
 * clearing infoTask and pendingItem first so the owner holds no outstanding lookup while dialog 2
 * is up.
 */
package com.lorvaza.sfxclashroyale;

final class Audio137673ShowInfoRunnable
		implements Runnable {
	final Audio137673 owner;
	final AudioItem item;

        Audio137673ShowInfoRunnable(Audio137673 audio137673, AudioItem audioitem) {
        this.owner = audio137673;
        this.item = audioitem;
    }

            @Override
            public final void run() {
                // Opens the same dialog 2 without any fetched info. Only the item's title and
                // description are filled in, and every other field is set to an empty string.
                owner.removeDialog(3);
                owner.infoTask = null;
                owner.pendingItem = null;
                owner.trackInfoTitle = item.title;
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                // Each opening starts at scroll offset zero instead of where the previous track
                // left off.
                owner.trackInfoScrollY = 0;
                owner.showingTrackInfo = true;
                owner.showDialog(2);
    }
}
