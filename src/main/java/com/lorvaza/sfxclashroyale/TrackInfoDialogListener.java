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
		Audio137670.access$4600(outer);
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
		outer.trackPath = item.path;
		Audio137670.access$4400(outer);
		outer.showingTrackInfo = true;
		Audio137670.access$4800(outer);
		outer.showDialog(2);		
	}
	
}
