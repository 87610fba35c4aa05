/*
 * Completes an Audio141653 track-info request for one AudioItem, writing the result into the
 * shared trackInfo fields that dialog 2 is opened with.
 */
package com.lorvaza.sfxclashroyale;

final 
class Audio141653TrackInfoListener implements TrackInfoListener
{

    Audio141653TrackInfoListener(Audio141653 Audio141653, AudioItem audioitem)
    {
        audio = Audio141653;
        item = audioitem;
    }

	/**
	 * Replaces dialog 3 with dialog 2. With null track info the dialog still opens, showing the
	 * item's title and description with blank artist, album and year.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {        
        audio.removeDialog(3);
        // The task reference is dropped once its result has arrived.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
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
        // Shoutcast is always blanked on this path, with or without a result.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showing_track_info = true;
        // trackInfoItem is cleared only after every field is set, just before dialog 2 is
        // requested.
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }

    private final Audio141653 audio;
    private final AudioItem item;
}
