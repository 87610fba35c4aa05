/*
 * Shows dialog 2 for an item without loaded metadata: it removes dialog 3, clears the pending task
 * and item, keeps only the item's title and description, blanks the other fields and resets the
 * scroll position. This is the same end state MetadataLoadedHandler reaches when info is null.
 */
package com.lorvaza.sfxclashroyale;

final class ResetAndShowRunnable implements Runnable
{
    final Audio133881 owner;
    final AudioItem item;

    ResetAndShowRunnable( Audio133881 m, AudioItem i )
    {
        this.owner = m;
        this.item = i;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog( 3 );
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position is reset after the fields are set.
        this.owner.trackInfoScrollY = 0;

        this.owner.showingTrackInfo = true;
        this.owner.showDialog( 2 );
    }
}
