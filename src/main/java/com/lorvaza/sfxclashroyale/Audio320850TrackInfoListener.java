/*
 * Completes a TrackInfo lookup for one Audio320850 item. It clears trackInfoTask and trackInfoItem
 * and copies the title and description from the item, and the artist, album and year from the
 * result, into the shared fields. It then replaces dialog 3 with dialog 2.
 */
package com.lorvaza.sfxclashroyale;

// Shows the track info dialog once the track info (or lack thereof) is in
final class Audio320850TrackInfoListener
	implements TrackInfoListener
{
	final Audio320850 audio;
	final AudioItem item;

	Audio320850TrackInfoListener(Audio320850 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo shoutcastTrackInfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// The title always comes from the item, never from the result.
		audio.trackInfoTitle = item.title;
		// If we actually got back some track info, take that stuff
		if (shoutcastTrackInfo != null)
		{
			audio.trackInfoArtist = shoutcastTrackInfo.artist;
			audio.trackInfoAlbum = shoutcastTrackInfo.album;
			audio.trackInfoYear = shoutcastTrackInfo.year;
		} else
		// Otherwise, clear the artist/album/year fields
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is cleared even when track info arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll position restarts at zero for this item.
		audio.trackInfoScrollY = 0;
		// The flag is set before the pending item is cleared and showDialog(2) runs.
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
