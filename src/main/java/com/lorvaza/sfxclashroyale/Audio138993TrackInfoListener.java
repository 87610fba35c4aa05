/*
 * Handles a TrackInfo result for one AudioItem of an Audio138993. It closes dialog 3, drops the
 * pending task, fills the shared track-info fields from the item's title and description plus the
 * result's artist, album and year, and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138993TrackInfoListener
        implements TrackInfoListener
{

    Audio138993TrackInfoListener(Audio138993 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. The fields are cleared and refilled first,
        // so the dialog never shows values from an earlier item.
        audio.removeDialog(3);
        // The task reference is dropped once its result has arrived.
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the item's title and description and empty
        // artist, album and year.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always empty on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // pendingTrack is cleared only after the fields are set, just before dialog 2 is
        // requested.
        audio.pendingTrack = null;
        audio.showDialog(2);
    }

    private final Audio138993 audio;
    private final AudioItem item;
}
