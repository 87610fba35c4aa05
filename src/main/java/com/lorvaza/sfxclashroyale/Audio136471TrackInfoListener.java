/*
 * Listener that turns the TrackInfo from a lookup into Audio136471's track info fields and opens
 * dialog 2. It closes dialog 3 and drops the task reference. Title and description come from the
 * item, and artist, album and year come from the result.
 */
package com.lorvaza.sfxclashroyale;

final class Audio136471TrackInfoListener implements TrackInfoListener {

    final Audio136471 owner;

    final AudioItem item;

    Audio136471TrackInfoListener(Audio136471 audio136471, AudioItem audioitem) {
        owner = audio136471;
        item = audioitem;
    }

    /**
     * With null track info, artist, album and year are set to empty strings, so no values from an
     * earlier track remain. The Shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackTitle = item.title;
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Each result opens at the top of the text.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
