/*
 * When a track-info lookup finishes, fills Audio132577's track-info fields and shows dialog 2,
 * taking artist, album and year from the result or blanking them when the result is null.
 */
package com.lorvaza.sfxclashroyale;

 final class TrackInfoLoadListener implements TrackInfoListener
{
	final Audio132577 audio;
	final AudioItem item;

    TrackInfoLoadListener(Audio132577 paramAudio132577, AudioItem paramAudioItem)
    {
    	audio = paramAudio132577;
    	item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	audio.removeDialog(3);
    	// trackInfoTask is cleared here and pendingTrackInfoItem at the end, so neither still
    	// points at this lookup once the dialog is shown.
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
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    // The scroll position is reset to 0 for each track shown.
	    audio.trackInfoScrollY = 0;
	    audio.showingTrackInfo = true;
	    audio.pendingTrackInfoItem = null;
	    audio.showDialog(2);
    }
    
}
