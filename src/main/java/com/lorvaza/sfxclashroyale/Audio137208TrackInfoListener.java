/*
 * Receives a TrackInfo result for one AudioItem and copies it into the outer Audio137208's
 * track-info fields, then opens dialog 2. Title and description always come from the item. Artist,
 * album and year come from the result, and shoutcast is always cleared. The running task and
 * pending item are both cleared along the way.
 */
package com.lorvaza.sfxclashroyale;

final class Audio137208TrackInfoListener implements TrackInfoListener
{
	final Audio137208 outer;
	final AudioItem item;

	Audio137208TrackInfoListener(Audio137208 audio137208, AudioItem audioItem)
	{
		outer = audio137208;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the fields set below.
		outer.removeDialog(3);
		// Drops the reference to the task that produced this result before any field is written.
		outer.currentTrackTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Scroll goes back to zero so dialog 2 opens at the top for this item.
		outer.trackInfoScrollY = 0;
		// Set before showDialog(2) is called.
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
