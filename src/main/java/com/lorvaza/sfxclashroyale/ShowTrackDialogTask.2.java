package com.lorvaza.sfxclashroyale;

final class ShowTrackDialogTask implements Runnable
{
	final AudioItem item;
	final Audio137670 outer;
	
	ShowTrackDialogTask(Audio137670 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
		
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = item.uri;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
