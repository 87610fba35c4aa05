/*
 * Shows dialog 2 for an item when no track info is available. run removes dialog 3 and nulls the
 * owner's infoTask and pendingItem. It then writes the item's title and description and blanks
 * artist, album, year and shoutcast.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138952ShowInfoRunnable implements Runnable
{
	
	Audio138952ShowInfoRunnable(Audio138952 activity, AudioItem audioItem)
	{
		this.owner = activity;		this.item = audioItem;
	}

	@Override
	public final void run()
	{
        // Same flow as the track-info callback, but with no info, so artist, album and year are
        // always empty.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        // Here the pending item is cleared before the fields are set, not after the scroll reset.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // showingTrackInfo becomes true before showDialog(2), so it is already set once the dialog
        // is requested.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
	}
	final Audio138952 owner;
	final AudioItem item;
}
