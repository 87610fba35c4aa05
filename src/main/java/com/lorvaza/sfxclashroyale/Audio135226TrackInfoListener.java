/*
 * Turns a finished track-info lookup for one item into the owner's dialog state. It closes dialog
 * 3 and clears the pending task. Artist, album and year are copied from the result or blanked when
 * it is null, and title and description come from the item. Dialog 2 then opens at the top.
 */
package com.lorvaza.sfxclashroyale;

final class Audio135226TrackInfoListener implements TrackInfoListener {
    final Audio135226 owner;
    final AudioItem item;
	
	Audio135226TrackInfoListener(Audio135226 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// With no track info, the fields are blanked so the dialog still opens with the item's
		// title and description.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum  = "";
			owner.trackInfoYear   = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before pendingItem is cleared.
		owner.trackInfoShowing = true;
		owner.pendingItem = null;
		// Dialog 3 is removed before dialog 2 is shown.
		owner.showDialog(2);
	}
}
