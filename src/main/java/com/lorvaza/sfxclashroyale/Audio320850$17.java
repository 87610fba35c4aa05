package com.lorvaza.sfxclashroyale;

// Shows the track info dialog with only the item's own title and description
final class Audio320850$17
	implements Runnable
{
	final Audio320850 audio;
	final AudioItem item;
	Audio320850$17(Audio320850 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio320850.access$4600(audio);
		// Unlike the listener version, access$4800 runs here before the fields are filled and
		// before showingTrackInfo is set.
		Audio320850.access$4800(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio320850.access$4400(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
