/*
 * Receives one item's track info result and fills Audio137668's dialog fields before showing
 * dialog 2. It clears the pending task, takes title and description from the item and artist,
 * album and year from the result, empties the shoutcast text and resets the scroll to the top.
 */
package com.lorvaza.sfxclashroyale;

// Referenced classes of package com.lorvaza.sfxclashroyale:
//            Audio137668, TrackInfo, AudioItem

final class Audio137668TrackInfoListener
    implements TrackInfoListener
{

    final Audio137668 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        audio.removeDialog(3);
        audio.pendingInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty while still showing the title and
        // description.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast text is always emptied here, so that section is blank in any dialog this
        // listener opens.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set before pendingInfoItem is cleared.
        audio.showingTrackInfo = true;
        audio.pendingInfoItem = null;
        audio.showDialog(2);
    }

    Audio137668TrackInfoListener(Audio137668 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }
}
