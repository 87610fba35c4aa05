/*
 * Shows dialog 2 for one AudioItem of an Audio138993 without any fetched track data. When run, it
 * closes dialog 3, clears the pending task and track, and copies only the item's title and
 * description into the shared track-info fields.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138993ShowInfoRunnable
        implements Runnable
{

    Audio138993ShowInfoRunnable(Audio138993 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as the null-info case of the TrackInfoListener path, but artist, album and
        // year are always empty.
        audio.removeDialog(3);
        audio.pendingTask = null;
        // The refresh action is hidden before the fields are filled, unlike the listener path,
        // which hides it afterwards.
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Scroll resets to the top for each item shown.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio138993 audio;
    private final AudioItem item;
}
