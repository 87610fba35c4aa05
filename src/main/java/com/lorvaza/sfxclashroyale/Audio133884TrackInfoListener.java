/*
 * Completes a track-info lookup for one AudioItem held by an Audio133884. The item supplies title
 * and description, the TrackInfo result supplies artist, album and year, and the Shoutcast text is
 * always emptied. Once the fields are set, pendingTask and pendingItem are cleared and the
 * progress dialog is swapped for the info dialog.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133884TrackInfoListener implements TrackInfoListener
{

    final Audio133884 audio;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackTitle = audioItem.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = audioItem.description;
        // Scroll offset 0 makes the new text start at its top instead of where the previous
        // track's text was left.
        audio.trackInfoScrollY = 0;
        // All track fields are set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }

    Audio133884TrackInfoListener(Audio133884 a, AudioItem singletontrackitem)
    {
        audio = a;
        audioItem = singletontrackitem;
    }
}
