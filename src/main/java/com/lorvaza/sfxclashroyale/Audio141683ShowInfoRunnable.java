/*
 * Runnable bound to an Audio141683 and one AudioItem. When run, it closes dialog 3, drops
 * pendingTask and pendingTrackItem, and writes the item's title and description into the track
 * fields before opening dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class Audio141683ShowInfoRunnable implements Runnable
{
    final Audio141683 owner;
    final AudioItem item;
    
    Audio141683ShowInfoRunnable(Audio141683 mc, AudioItem ai)
    {
        super();
        owner = mc;
        item = ai;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        owner.trackTitle = item.title;
        // Blanked so details of a previous track are not shown.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2) is requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
