/*
 * Completes an Audio141648 track-info request for one AudioItem. Once a TrackInfo result arrives,
 * it closes dialog 3, clears trackInfoTask, sets title and description from the item and artist,
 * album and year from the result, then opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Fills the track info fields from item and trackinfo, then shows dialog 2.
 */
final class Audio141648TrackInfoListener implements TrackInfoListener
{
    final Audio141648 outer;
    final AudioItem item;


    Audio141648TrackInfoListener(final Audio141648 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {

        // The wait dialog is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // The task reference is dropped once its result is in.
        outer.trackInfoTask = null;

        outer.trackTitle = item.title;
        // A null trackinfo still shows the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;

        // Set before showDialog(2) so the flag is already true when the dialog is built.
        outer.showingTrackInfo = true;
        // pendingTrackItem is cleared only after every field is written, just before the dialog
        // opens.
        outer.pendingTrackItem = null;
        outer.showDialog(2);

    }

}
