/*
 * Opens the track info dialog for one item when no fetched details are available. It clears the
 * owner's lookup references, fills the owner's dialog fields from the item alone, with artist,
 * album, year and shoutcast emptied, and then shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Used when no track info is available: dialog 2 shows only the item's title and description, with
 * every other field empty.
 */
final class Audio137667ShowInfoRunnable implements Runnable
{
	final Audio137667  owner;
	final AudioItem    item;
	
	Audio137667ShowInfoRunnable(final Audio137667 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 shows the loading progress, dialog 2 the track info
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// The flag is set before showDialog(2), so it is already true when the dialog is prepared
		// and shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
} /* Audio137667ShowInfoRunnable */
