/*
 * Fills the activity's track-info fields from the item and the loaded TrackInfo, then closes
 * dialog 3, stops the spinner and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio136465 audio;
	final AudioItem item;

	TrackInfoLoadedListener(final Audio136465 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		audio.removeDialog(3);
		audio.stopRefreshSpinner();
		audio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year empty, while the title and description
		// still come from the item.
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
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.hideTrackInfoState();
		audio.showDialog(2);
	}
}
