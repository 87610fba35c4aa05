/*
 * Takes a track info result and fills the Audio132575 screen's fields from the item and, when the
 * result is non-null, its artist, album and year, with empty strings otherwise. It then removes
 * dialog 3, clears the pending state and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio132575 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio132575 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.metadataTask = null;

		audio.trackInfoTitle = item.title;
		if (null != info)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;					
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
