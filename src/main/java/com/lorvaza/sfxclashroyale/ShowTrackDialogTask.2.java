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
		Audio137670.access$4600(outer);
		Audio137670.access$4800(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = item.path;
		Audio137670.access$4400(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
