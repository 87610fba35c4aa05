/*
 * Acts as the callback for a track info lookup of one item. When the result arrives it closes
 * dialog 3 and drops the owner's task reference. It copies the item's title and description and
 * the lookup's artist, album and year into the owner's track fields, then clears the pending item
 * and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Fills the owner's track fields for one item and shows dialog 2 once lookup finishes.
 */
final class Audio135381TrackInfoReadyListener implements TrackInfoListener {
    private final Audio135381 owner;
    private final AudioItem item;

    Audio135381TrackInfoReadyListener(final Audio135381 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // The progress dialog is removed first, so it is never on screen together with the info
        // dialog.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackTitle = item.title;
        // A null result clears artist, album and year, so values from a previous track are not
        // shown.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // This lookup never supplies shoutcast details, so that field is blanked every time and
        // the section stays hidden.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        // The fields are set before showing dialog 2, so the dialog reads the current track.
        owner.showDialog(2);
    }
}
