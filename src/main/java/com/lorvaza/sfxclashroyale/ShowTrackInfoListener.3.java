package com.lorvaza.sfxclashroyale;

final class ShowTrackInfoListener implements TrackInfoListener {
	final Audio505735 audio;
	final AudioItem item;
	
	ShowTrackInfoListener(Audio505735 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo info) {
		audio.removeDialog(3);
		Audio505735.access$4600(audio);
		
		audio.trackInfoTitle = item.title;
		// With null info the dialog is still shown, with artist, album and year blank. Title and
		// description always come from the item.
		if (info != null) {		
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio505735.access$4400(audio);
		audio.showingTrackInfo = true;
		Audio505735.access$4800(audio);
		audio.showDialog(2);
	}
}
