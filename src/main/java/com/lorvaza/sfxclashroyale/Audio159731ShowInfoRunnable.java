/*
 * Runnable bound to an Audio159731 and one AudioItem. When run, it closes dialog 3 and clears
 * trackInfoTask and trackInfoItem before writing the item's title and description into the shared
 * trackInfo fields.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is blanked so
 * nothing from an earlier track remains.
 */
final class Audio159731ShowInfoRunnable
    implements Runnable
{
    final Audio159731 activity;
    final AudioItem item;

    Audio159731ShowInfoRunnable(Audio159731 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scroll position starts at the top for each item shown.
        this.activity.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is requested.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
