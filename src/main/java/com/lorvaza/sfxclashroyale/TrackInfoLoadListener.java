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
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
    	audio.removeDialog(3);
    	Audio132577.access$4600(audio);
    	audio.trackInfoTitle = item.title;
    	// A null result clears artist, album and year, so nothing from an earlier track is shown.
    	// Title and description always come from the item.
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
	    Audio132577.access$4400(audio);
	    audio.showingTrackInfo = true;
	    Audio132577.access$4800(audio);
	    audio.showDialog(2);
    }
    
}
