package com.lorvaza.sfxclashroyale;

final class TrackInfoDialogListener implements TrackInfoListener
{
	final AudioItem item;
	final Audio137670 outer;
	
	TrackInfoDialogListener(Audio137670 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
		
	
	@Override
	public final void onTrackInfo(TrackInfo tInfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackTitle = item.title;
		// A null tInfo still shows dialog 2, with empty artist, album and year.
		if (tInfo != null)
		{
			outer.trackArtist = tInfo.artist;
			outer.trackAlbum = tInfo.album;
			outer.trackYear = tInfo.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}	
		// The shoutcast field is always cleared, even when tInfo is present.
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);		
	}
	
}
