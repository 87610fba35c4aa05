/*
 * Turns the result of a track-info lookup for one item into the owner's dialog state and opens
 * dialog 2. The running task is forgotten and dialog 3 removed first. Title and description always
 * come from the item. Artist, album and year come from the result, and the scroll offset starts at
 * 0.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows fetched track info in dialog 2. A null result leaves artist, album and year empty. The
 * shoutcast field is always cleared.
 */
final class Audio135220TrackInfoListener implements TrackInfoListener {
    final AudioItem item;

    Audio135220TrackInfoListener(Audio135220 audio, AudioItem audioitem) {
        this.owner = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Fields are set before showDialog(2) so the dialog shows this item's values.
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
        // Offset 0 opens the new dialog at the top of its content.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }

    final Audio135220 owner;
}
