/*
 * Runnable for an Audio349522 that shows track info for an item without a lookup result. It
 * removes dialog 3 and nulls infoTask and trackInfoItem. It then fills the shared fields from the
 * item alone and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio349522ShowInfoRunnable implements Runnable
{

    Audio349522ShowInfoRunnable(final Audio349522 owner, final AudioItem audioItem1)
    {
        this.owner = owner;
        audioItem = audioItem1;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description; the other track info fields
        // are blanked.
        owner.removeDialog(3);
        // infoTask is nulled so no lookup task stays recorded on the activity.
        owner.infoTask = null;
        // Unlike Audio349522TrackInfoListener, this refreshes before the fields are filled in.
        owner.trackInfoItem = null;
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio349522 owner;
    final AudioItem audioItem;
}
