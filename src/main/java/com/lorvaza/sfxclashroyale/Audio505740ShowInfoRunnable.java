/*
 * Runnable for an Audio505740 that ends a track info request and shows the item's basic info. It
 * removes dialog 3 and nulls trackInfoTask and gettingTrackInfoItem before writing the fields.
 */
package com.lorvaza.sfxclashroyale;

final class Audio505740ShowInfoRunnable implements Runnable
{
	final Audio505740 outer;
	final AudioItem item;
	
	Audio505740ShowInfoRunnable(Audio505740 activity, AudioItem item)
	{
		outer=activity;
		this.item=item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description, blanking every looked-up field
	 * left from an earlier track.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackInfoItem = null;
		outer.trackInfoTitle=item.title;
		outer.trackInfoArtist="";
		outer.trackInfoAlbum="";
		outer.trackInfoYear="";
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=item.description;
		// The scroll position restarts at zero.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo=true;
		outer.showDialog(2);
	}
	
}
