/*
 * Runnable bound to one activity and one item; run closes dialog 3, clears trackInfoTask and
 * gettingTrackInfoItem so no lookup stays pending, and opens dialog 2 from the item's own data.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133882ShowInfoRunnable
        implements Runnable {
    final Audio133882 owner;
    final AudioItem item;

    Audio133882ShowInfoRunnable(Audio133882 audio133882, AudioItem audioitem) {
        owner = audio133882;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Fallback with no track info: the dialog shows only the item's title and description,
        // with every other field blank.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll offset reset so the dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
