package com.lorvaza.sfxclashroyale;

final class Audio505732TrackInfoListener implements
		TrackInfoListener {
	final AudioItem item;
	final Audio505732 audio;

	Audio505732TrackInfoListener(
			final Audio505732 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null trackInfo leaves artist, album and year empty; title and description always come from
	 * the item. All fields are set before showDialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;

		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		audio.gettingTrackInfoItem = null;

		audio.showDialog(2);
	}

}
