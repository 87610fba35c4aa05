/*
 * Completes an Audio141631 track-info request. On a TrackInfo result for the captured AudioItem,
 * it closes dialog 3, clears trackInfoTask, writes the shared track fields and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio141631TrackInfoListener implements TrackInfoListener {
	final Audio141631 owner;
	final AudioItem item;
	
	Audio141631TrackInfoListener(Audio141631 owner, AudioItem paramAudioItem) {
		super();
		this.owner = owner;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.owner.removeDialog(3);
		// The task reference is dropped once its result has arrived.
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		
		// A null result shows empty artist, album and year instead of leftovers from the last
		// track.
		if (paramTrackInfo != null) {
			this.owner.trackInfoArtist = paramTrackInfo.artist;
			this.owner.trackInfoAlbum = paramTrackInfo.album;
			this.owner.trackInfoYear = paramTrackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, because this data comes from the item.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// trackInfoItem is cleared only after all fields are written, right before the dialog
		// opens.
		this.owner.trackInfoItem = null;
		
		this.owner.showDialog(2);
	}

}
