/*
 * Runnable that shows track details built from the AudioItem alone. It removes dialog 3, clears
 * the pending task and item, takes the title and description from the item, blanks the other
 * fields, resets the scroll and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class AudioRefreshTask
    implements Runnable
{
   final Audio136472 outer;
    final AudioItem item;

    AudioRefreshTask(Audio136472 activity, AudioItem ai)
    {
        outer = activity;
        item = ai;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
