/*
 * Completes a TrackInfo lookup for one Audio505740 item. It clears trackInfoTask, fills the shared
 * trackInfo fields, clears gettingTrackInfoItem and replaces dialog 3 with dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio505740TrackInfoListener implements TrackInfoListener
{
	final Audio505740 outer;
	final AudioItem item;

	Audio505740TrackInfoListener(Audio505740 activity, AudioItem item)
	{
		outer=activity;
		this.item=item;
	}

	/**
	 * Title and description always come from the item. A null result blanks artist, album and
	 * year, so values from an earlier track never carry over.
	 */
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		
		outer.trackInfoTitle=item.title;
		
		if (result!=null)
		{
			outer.trackInfoArtist=result.artist;
			outer.trackInfoAlbum=result.album;
			outer.trackInfoYear=result.year;
		}
		else
		{
			outer.trackInfoArtist="";
			outer.trackInfoAlbum="";
			outer.trackInfoYear="";
		}
		// The shoutcast field is blanked on both branches.
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=item.description;
		// The scroll position restarts at zero for the new item.
		outer.trackInfoScrollY = 0;

		// Set before showDialog(2) is called, together with every other field.
		outer.showingTrackInfo=true;
		outer.gettingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
