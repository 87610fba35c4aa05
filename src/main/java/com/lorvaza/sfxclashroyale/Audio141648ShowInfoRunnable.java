/*
 * Runnable bound to an Audio141648 and one AudioItem. When run, it closes dialog 3, drops
 * trackInfoTask and pendingTrackItem, writes the item's title and description into the shared
 * track fields and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows dialog 2 with only the item's own title and description, clearing all other fields.
 */
final class Audio141648ShowInfoRunnable implements Runnable
{
    final Audio141648 outer;
    final AudioItem item;


    Audio141648ShowInfoRunnable(final Audio141648 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Unlike Audio141648TrackInfoListener, this runs before the fields below are set.
        outer.pendingTrackItem = null;

        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // Scroll starts at the top for each item shown.
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
