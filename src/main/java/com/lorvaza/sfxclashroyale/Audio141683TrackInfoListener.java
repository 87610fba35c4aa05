/*
 * On a TrackInfo result, it closes dialog 3, clears pendingTask, sets title and description from
 * the captured item and artist, album and year from the result, then opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows track details for one AudioItem once its track info arrives.
 */
final class Audio141683TrackInfoListener implements TrackInfoListener
{
    final Audio141683 owner;
    final AudioItem item;
    
    Audio141683TrackInfoListener(Audio141683 mc, AudioItem ai)
    {
        super();
        owner = mc;
        item = ai;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackTitle = item.title;
        // A null result blanks artist, album and year instead of keeping earlier values.
        if (info != null)
        {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog is built in track-info mode.
        owner.showingTrackInfo = true;
        // pendingTrackItem is cleared last, right before the dialog is requested.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
