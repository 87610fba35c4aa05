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
		// A null tInfo still shows dialog 2, with empty artist, album and genre.
		if (tInfo != null)
		{
			outer.trackArtist = tInfo.artist;
			outer.trackAlbum = tInfo.album;
			outer.trackGenre = tInfo.genre;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}	
		// The comment is always cleared, even when tInfo is present.
		outer.trackComment = "";
		outer.trackPath = item.uri;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);		
	}
	
}
