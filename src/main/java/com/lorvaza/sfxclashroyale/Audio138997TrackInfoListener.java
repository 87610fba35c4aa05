/*
 * Fills an Audio138997's shared track fields when a TrackInfo result arrives for one AudioItem,
 * then shows details dialog 2. Title and description always come from the item, and artist, album
 * and year come from the result when it is present.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138997TrackInfoListener implements TrackInfoListener {
	final Audio138997 owner;
    final AudioItem item;

	Audio138997TrackInfoListener(Audio138997 audio, AudioItem audioItem) {
		owner = audio;
        item = audioItem;
	}

    @Override
    /**
     * Called when the information about the selected track has been
     * collected; fills in the track details and shows the details dialog.
     */
    public void onTrackInfo(final TrackInfo newInfo) {
        // Dialog 3 is removed before details dialog 2 is shown.
        owner.removeDialog(3);
        // The task reference is dropped once its result has arrived.
        owner.pendingTask = null;
        owner.trackTitle = item.title;
        // A null result gives empty strings rather than nulls for artist, album and year. The
        // shoutcast field is always cleared.
        if (newInfo != null) {
            owner.trackArtist = newInfo.artist;
            owner.trackAlbum = newInfo.album;
            owner.trackYear = newInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Each item's details start scrolled to the top.
        owner.trackInfoScrollY = 0;
        // Set dialog parameters
        owner.showingTrackInfo = true;
        // pendingItem is cleared only after every field is written, just before the dialog opens.
        owner.pendingItem = null;
        // Present the details dialog
        owner.showDialog(2);
    }
}
