/*
 * Runnable that opens dialog 2 on the outer Audio137208 for one AudioItem when no fetched details
 * are used. It closes dialog 3 and drops the running task first, then fills only the item's title
 * and description.
 */
package com.lorvaza.sfxclashroyale;

final class Audio137208ShowInfoRunnable implements Runnable
{
	final Audio137208 outer;
	final AudioItem item;

	Audio137208ShowInfoRunnable(Audio137208 audio137208, AudioItem audioItem)
	{
		outer = audio137208;
		item = audioItem;
	}

	/**
	 * Sets the same fields as Audio137208TrackInfoListener does for a null result, but pendingItem is cleared before
	 * the fields are set, not after.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.currentTrackTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Resets scrolling so the new dialog opens at the top rather than where an earlier track
		// was left.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
