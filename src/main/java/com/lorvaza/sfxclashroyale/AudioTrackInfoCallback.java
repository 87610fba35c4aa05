/*
 * Callback that fills the outer object's track-info fields once a TrackInfo arrives, removing
 * dialog 3 first and showing dialog 2 last.
 */
package com.lorvaza.sfxclashroyale;

final class AudioTrackInfoCallback
    implements TrackInfoListener
{
   final Audio136472 outer;
    final AudioItem item;

    AudioTrackInfoCallback(Audio136472 activity, AudioItem ai)
    {
        outer = activity;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blanked rather than
        // left over from an earlier track.
        if(ti != null)
        {
            outer.trackArtist = ti.artist;
            outer.trackAlbum = ti.album;
            outer.trackYear = ti.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
