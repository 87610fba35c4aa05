/*
 * Fills the owning Audio137452's track-info fields when a lookup for one AudioItem finishes, then
 * swaps dialog 3 for dialog 2. Title and description always come from the item, while artist,
 * album and year come from the result or become empty strings when it is null. The pending task
 * and pending item are cleared.
 */
package com.lorvaza.sfxclashroyale;

final class AudioActivityLoadListener implements TrackInfoListener {

    private final Audio137452 outer;
    
    private final AudioItem item;
    
    AudioActivityLoadListener(Audio137452 outer,
                               AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
