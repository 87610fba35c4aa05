/*
 * Completion handler for a TrackInfo lookup on Audio137460, bound to one AudioItem. It writes the
 * activity's shared trackInfo fields and clears the task and pending-item references. The task is
 * cleared first, and the pending item is cleared just before the dialog is shown.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Fills the track info fields from the loaded info for the item given at construction, then
 * removes dialog 3 and shows dialog 2.
 */
final class Audio137460TrackInfoCallback implements TrackInfoListener
{

    final Audio137460 audio;
    final AudioItem item;

    Audio137460TrackInfoCallback(Audio137460 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Title comes from the item, not the result, so it is set even when trackInfo is null.
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            // With no info returned, empty strings replace any values left from an earlier track.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path. This callback never fills it from the result.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared only after every field is set, right before dialog 2 is shown.
        audio.gettingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
