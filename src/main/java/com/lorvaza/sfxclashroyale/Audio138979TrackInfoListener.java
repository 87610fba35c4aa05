/*
 * Finishes a TrackInfo lookup for one item on Audio138979. onTrackInfo nulls infoTask and fills
 * the track fields from the item and the result. It then clears pendingInfoItem and shows dialog
 * 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138979TrackInfoListener implements TrackInfoListener
{
	final Audio138979 activity;
	final AudioItem item;

	Audio138979TrackInfoListener(Audio138979 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;

	}

	/**
	 * Replaces dialog 3 with dialog 2 for the item. Missing track info leaves artist, album and
	 * year as empty strings instead of null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackYear = trackinfo.year;
		} else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// Shoutcast is emptied on every call.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// pendingInfoItem is cleared after the fields, unlike the ShowInfoRunnable path, which
		// clears it first.
		activity.pendingInfoItem = null;
		activity.showDialog(2);
	}
}
