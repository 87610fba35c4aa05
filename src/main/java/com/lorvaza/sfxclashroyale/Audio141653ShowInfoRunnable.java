/*
 * Runnable bound to an Audio141653 and one AudioItem that fills the shared track fields without
 * fetched data and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final 
class Audio141653ShowInfoRunnable implements Runnable
{

    Audio141653ShowInfoRunnable(Audio141653 Audio141653, AudioItem audioitem)
    {
        audio = Audio141653;
        item = audioitem;
    }

    /**
     * Opens dialog 2 in place of dialog 3 with only the item's title and description. Artist,
     * album, year and Shoutcast stay blank.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Both trackInfoTask and trackInfoItem are cleared before any field is written.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Scroll starts at the top.
        audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        audio.showing_track_info = true;
        audio.showDialog(2);
    }

    private final Audio141653 audio;
    private final AudioItem item;
}
