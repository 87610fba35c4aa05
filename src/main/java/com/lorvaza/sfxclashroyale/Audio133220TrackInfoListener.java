/*
 * Receives the TrackInfo for one item, copies it into the activity's trackInfo fields with title
 * and description taken from the item, and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133220TrackInfoListener
    implements TrackInfoListener
{

	 Audio133220TrackInfoListener(Audio133220 audio133220, AudioItem audioitem)
    {
        outer = audio133220;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        // Clearing trackInfoTask here and trackInfoItem below marks the lookup as finished.
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values of an earlier track do not remain.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }

    final Audio133220 outer;
    final AudioItem item;
}
