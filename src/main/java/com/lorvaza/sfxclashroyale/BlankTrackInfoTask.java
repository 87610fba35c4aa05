/*
 * Opens the track-info dialog for an item without any looked-up details: it clears the pending
 * task and item, copies the title and description from the item, blanks artist, album, year and
 * shoutcast, resets the scroll to the top and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class BlankTrackInfoTask implements Runnable
{
    BlankTrackInfoTask(Audio136468 parent, AudioItem item)
    {
        this.outer = parent;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final Audio136468 outer;
    final AudioItem item;
}
