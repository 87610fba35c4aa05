/*
 * Runnable for one item with no fetched details: it closes dialog 3, clears trackInfoTask and
 * trackInfoItem, fills title and description from the item, blanks the other trackInfo fields and
 * shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133220ShowInfoRunnable
    implements Runnable
{

    final Audio133220 outer;
    final AudioItem item;

     Audio133220ShowInfoRunnable(Audio133220 audio133220, AudioItem audioitem)
    {
        outer = audio133220;
        item = audioitem;
    }

    @Override
    public final void run() 
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Scroll offset reset to the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
