package com.lorvaza.sfxclashroyale;

final class Audio137208$17 implements Runnable
{
	final Audio137208 outer;
	final AudioItem item;

	Audio137208$17(Audio137208 audio137208, AudioItem audioItem)
	{
		outer = audio137208;
		item = audioItem;
	}

	/**
	 * Sets the same fields as Audio137208$16 does for a null result, but access$4800 runs before
	 * the fields are set, not after.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio137208.access$4600(outer);
		Audio137208.access$4800(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio137208.access$4400(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
