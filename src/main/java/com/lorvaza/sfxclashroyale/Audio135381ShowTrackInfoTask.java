/*
 * Shows the track info dialog for one item without running a lookup, as a Runnable that acts on
 * its owner activity. It closes dialog 3 and clears the owner's task and pending item. It then
 * fills only the title and description from the item, blanks the other track fields, resets the
 * scroll to the top and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows an item's details without a lookup. It uses only the item's title and description and
 * clears every other field.
 */
final class Audio135381ShowTrackInfoTask implements Runnable {
    private final Audio135381 owner;
    private final AudioItem item;

    Audio135381ShowTrackInfoTask(final Audio135381 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Both task references are cleaned up before the dialog opens.
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Dialog 2 reads the fields set above when it is shown, so this call has to stay last.
        owner.showDialog(2);
    }
}
