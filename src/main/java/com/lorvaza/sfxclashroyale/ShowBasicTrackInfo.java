/*
 * Shows the track-info dialog for one item, using only fields the item already carries.
 */
package com.lorvaza.sfxclashroyale;

final class ShowBasicTrackInfo implements Runnable {

    final Audio132563 audio;
    final AudioItem item;
    
    ShowBasicTrackInfo(Audio132563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills the same fields as TrackInfoResultHandler without remote data: everything except title
     * and description is cleared before dialog 2 opens.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so this path never leaves both open.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // Reset so that the dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
}
