/*
 * Finishes a TrackInfo lookup for one Audio434360 item. It clears infoTask and fills the shared
 * fields with the title and description from the item. Artist, album and year come from the
 * result, or are blank when it is null. It then clears pendingItem and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio434360TrackInfoListener implements TrackInfoListener {
	final Audio434360 audio;
	final AudioItem item;
	
	Audio434360TrackInfoListener(Audio434360 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.trackInfoTitle = item.title;
		if(info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.trackInfoScrollY = 0;
		// Every field and flag is set before showDialog(2), so the dialog reads the final values.
		this.audio.showingTrackInfo = true;
		this.audio.pendingItem = null;
		this.audio.showDialog(2);
	}
}
