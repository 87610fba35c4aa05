/*
 * Runnable for an Audio320850 that removes dialog 3 and nulls trackInfoTask and trackInfoItem. It
 * then fills the shared trackInfo fields from the item, with artist, album, year and shoutcast
 * blank, before showing dialog 2.
 */
package com.lorvaza.sfxclashroyale;

// Shows the track info dialog with only the item's own title and description
final class Audio320850ShowInfoRunnable
	implements Runnable
{
	final Audio320850 audio;
	final AudioItem item;
	Audio320850ShowInfoRunnable(Audio320850 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Unlike the listener version, the pending item is cleared here before the fields are filled and
		// before showingTrackInfo is set.
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
