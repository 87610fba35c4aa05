/*
 * Shows dialog 2 on Audio230803 for an item with no lookup data. Dialog 3 is removed,
 * trackInfoTask and pendingTrackItem are cleared, and the track fields are rewritten with only the
 * title and description taken from the item.
 */
package com.lorvaza.sfxclashroyale;

final class Audio230803ShowInfoRunnable implements Runnable {
    final Audio230803 audio;
    final AudioItem item;

    Audio230803ShowInfoRunnable(Audio230803 audio230803, AudioItem audioitem) {
    	audio = audio230803;
        item = audioitem;
    }

    /**
     * The same outcome as having no track info, except that the pending item is cleared before the fields are
     * filled.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset resets to 0 for each item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
