/*
 * Runnable that shows dialog 2 for an AudioItem without looking anything up: it removes dialog 3,
 * clears the pending task and item, takes title and description from the item, and blanks the
 * artist, album, year and shoutcast fields.
 */
package com.lorvaza.sfxclashroyale;

final class AudioActivityReloadTask implements Runnable {

    private final Audio137452 outer;
    
    private final AudioItem item;
    
    AudioActivityReloadTask(Audio137452 outer,
                             AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
