package com.lorvaza.sfxclashroyale;

// Shows the track info dialog once the track info (or lack thereof) is in
final class Audio320850$16
	implements TrackInfoListener
{
	final Audio320850 audio;
	final AudioItem item;

	Audio320850$16(Audio320850 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo shoutcastTrackInfo)
	{
		audio.removeDialog(3);
		Audio320850.access$4600(audio);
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
		Audio320850.access$4400(audio);
		// The flag is set before access$4800 and showDialog(2) run.
		audio.showingTrackInfo = true;
		Audio320850.access$4800(audio);
		audio.showDialog(2);
	}
}
