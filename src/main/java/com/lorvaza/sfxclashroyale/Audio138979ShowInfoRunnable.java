/*
 * No-data path for Audio138979: run removes dialog 3 and nulls infoTask and pendingInfoItem before
 * writing fields. It copies the item's title and description, blanks the rest, resets the scroll
 * offset and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138979ShowInfoRunnable implements Runnable
{
	final Audio138979 activity;
	final AudioItem item;

	Audio138979ShowInfoRunnable(Audio138979 audio, AudioItem audioitem)
	{
		activity = audio;
		this.item = audioitem;

	}

	/**
	 * Same display as the track-info listener, but title and description come only from the item
	 * and all other fields are blank.
	 */
	public final void run()
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingInfoItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		// The flag is set after all fields are written and before showDialog(2).
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
