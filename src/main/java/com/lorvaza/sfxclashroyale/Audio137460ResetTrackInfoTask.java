/*
 * Runnable fallback for Audio137460 when no details were loaded. It closes dialog 3, clears both
 * the running task and the item being fetched, and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Resets the track info to the item's title and description, with empty artist, album, year and
 * shoutcast fields.
 */
final class Audio137460ResetTrackInfoTask
    implements Runnable
{

    final Audio137460 audio;
    final AudioItem item;

    Audio137460ResetTrackInfoTask(Audio137460 audio, AudioItem item)
    {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Cleared before the fields are written. Audio137460TrackInfoCallback instead clears it
        // just before showDialog(2).
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Scroll is reset so a new track does not open where an earlier one was scrolled to.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
