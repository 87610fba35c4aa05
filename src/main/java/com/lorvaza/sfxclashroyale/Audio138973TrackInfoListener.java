package com.lorvaza.sfxclashroyale;

final class Audio138973TrackInfoListener implements TrackInfoListener  { // Code generated for event callback inner classes.
	final Audio138973 this$0;
	final AudioItem val$item;

	Audio138973TrackInfoListener(Audio138973 actasong, AudioItem audioitem) {
		this$0 = actasong;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.loadTask = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoShowing = true;
		this$0.pendingTrack = null;
		this$0.showDialog(2);
	}
}
