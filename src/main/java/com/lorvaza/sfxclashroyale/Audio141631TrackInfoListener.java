package com.lorvaza.sfxclashroyale;

final class Audio141631TrackInfoListener implements TrackInfoListener {
	final Audio141631 this$0;
	final AudioItem val$item;
	
	Audio141631TrackInfoListener(Audio141631 this$0, AudioItem paramAudioItem) {
		super();
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		
		// A null result shows empty artist, album and year instead of leftovers from the last
		// track.
		if (paramTrackInfo != null) {
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			this.this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, because this data comes from the item.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoItem = null;
		
		this.this$0.showDialog(2);
	}

}
