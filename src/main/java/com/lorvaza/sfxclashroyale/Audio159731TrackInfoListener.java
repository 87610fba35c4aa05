/*
 * Handles the TrackInfo result for one AudioItem of an Audio159731. Title and description always
 * come from the item, artist, album and year come from the result when it is present, and the
 * filled trackInfo fields are then shown in dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio159731TrackInfoListener implements TrackInfoListener
{
    final Audio159731 activity;
    final AudioItem item;

    Audio159731TrackInfoListener(Audio159731 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first, then the fields are filled before dialog 2 is shown with
        // them.
        this.activity.removeDialog(3);
        // The task reference is dropped once its result has arrived.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so no values from an earlier track
        // remain.
        if (trackInfo != null)
        {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is blanked on this path with or without a result.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // trackInfoItem is cleared only after every field is written.
        this.activity.trackInfoItem = null;
        this.activity.showDialog(2);
    }
}
