/*
 * Receives one item's track info result and turns it into the owner's dialog state. It removes
 * progress dialog 3, clears the lookup task, takes title and description from the item and artist,
 * album and year from the result, resets the scroll and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio137667TrackInfoListener implements TrackInfoListener
{
	final Audio137667  owner;
	final AudioItem    item;
	
	Audio137667TrackInfoListener(final Audio137667 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 shows the loading progress, dialog 2 the track info
		owner.removeDialog(3);
		// Cleared first so nothing from a previous track survives. A null trackInfo leaves artist,
		// album and year empty rather than null.
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if ( trackInfo != null )
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// The shoutcast field is always emptied on this path, so whatever an earlier lookup left
		// there is dropped.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Text is rebuilt only after every field is set, and the view is prepared before dialog 2
		// opens.
		owner.trackInfoScrollY = 0;
		// The flag is set before showDialog(2), so it is already true when the dialog opens.
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
} /* Audio137667TrackInfoListener */
