/*
 * Ends a track info lookup on Audio137668 without fetched details and shows dialog 2 for the
 * stored item. It removes progress dialog 3, clears the pending task and item, fills title and
 * description from the item with every other field empty, and resets the scroll to the top.
 */
package com.lorvaza.sfxclashroyale;

// Referenced classes of package com.lorvaza.sfxclashroyale:
//            Audio137668, AudioItem

final class Audio137668ShowInfoRunnable
    implements Runnable
{

    final Audio137668 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows the same dialog without any fetched details, leaving only the item's title and
        // description.
        audio.removeDialog(3);
        audio.pendingInfoTask = null;
        // The menu is updated here before showingTrackInfo is set to true below.
        audio.pendingInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Setting the flag before showDialog(2) means it is already true when the dialog is
        // prepared.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio137668ShowInfoRunnable(Audio137668 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }
}
