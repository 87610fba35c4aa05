/*
 * Shows the details dialog of an Audio138997 for one AudioItem using only the item's own title and
 * description. When run, it closes dialog 3 and drops both the pending task and the pending item
 * before writing the shared track fields.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138997ShowInfoRunnable implements Runnable {
	final Audio138997 owner;
    final AudioItem item;

	Audio138997ShowInfoRunnable(Audio138997 audio, AudioItem audioItem) {
		owner = audio;
        item = audioItem;
	}

    @Override
    public void run() {
        // Shows the same details dialog as Audio138997TrackInfoListener, with artist, album, year and shoutcast
        // left empty.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        // Show the details dialog with empty metadata
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set dialog parameters
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
